package cz.jalmevel.cityguide.preparator

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A content address (a stack control's value) whose content is downloaded and saved. */
@Entity(tableName = "stack_download")
class StackDownload(
    @PrimaryKey
    var url: String = "",
    var downloadedAt: Long = 0
)
