package cz.jalmevel.cityguide.config

/** An onboarding page; `imageUrl` names the page's image. */
class Page(
    var title: String? = null,
    var text: String? = null,
    var imageUrl: String? = null,
    var notification: Boolean = false
)
