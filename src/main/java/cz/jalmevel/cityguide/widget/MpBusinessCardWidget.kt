/*
 * Renders an MpContact as a collapsible card. The header shows a round thumbnail or initials, the
 * name and a short description, and below it is an item list holding the description text, a map
 * button and one button per phone, email and web link. bind first chooses the header image: it
 * loads thumbnailUrl with Glide when that is usable, and otherwise draws the icon or initials
 * through the local initInicial routine. It then rebuilds the item list from scratch on every
 * call. The expanded field holds the open or closed state; bind restores the views from it, and a
 * header click flips it and animates the list. getTextView and getButtonView inflate the rows that
 * bind adds.
 */
package cz.jalmevel.cityguide.widget

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.text.Html
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

import cz.jalmevel.cityguide.DefaultBitmapListener
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.model.MpContact
import cz.jalmevel.cityguide.utils.ignoreEvidencniCislo
import cz.jalmevel.cityguide.utils.ignoreTituls
import cz.jalmevel.et_importer.util.PreparatorUtils
import cz.jalmevel.et_kutils.GlideApp
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.collapse
import cz.jalmevel.et_kutils.dp
import cz.jalmevel.et_kutils.etDrawable
import cz.jalmevel.et_kutils.expand
import cz.jalmevel.et_kutils.getETDrawable
import cz.jalmevel.et_kutils.visible
import cz.jalmevel.et_kutils.widgetBase.accessibility.EtAccessibilityDelegate
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget.DynamicViewHolder

import kotlinx.android.synthetic.main.widget_bussiness_card.view.*

import org.sufficientlysecure.htmltextview.HtmlTextView

/**
 * The id is passed to the base class both as a Long and as its string form.
 */
class MpBusinessCardWidget(
    id: Long = -1
) : MyDynamicWidget<DynamicViewHolder>(id, id.toString()) {

    override val viewLayoutId = R.layout.widget_bussiness_card

    /**
     * An explicit thumbnail URL; when null, bind copies the card's own URL into it.
     */
    var thumbnailUrl: String? = null
    /**
     * Shown instead of initials when no thumbnail is loaded and this is non-null.
     */
    var icon: Icon? = null

    /**
     * Null colors leave the layout's own colors in place.
     */
    var inicialsBgColor: Int? = null
    var inicialsTextColor: Int? = null
    var nameTextColor: Int? = null
    var tintColor: Int? = null

    /**
     * When true, the initials are upper-cased before display; otherwise their case follows the
     * name.
     */
    var allInicialsUpperCase = false

    var businessCard: MpContact? = null
    /**
     * Survives rebinds because it lives on the widget rather than on the recycled view.
     */
    var expanded = false

    override fun bind(holder: DynamicViewHolder) = with(holder.itemView) {

        /** Inicials */
        val initInicial: () -> Unit = {

            var inicials: String = ""

            if (icon != null) {
                if (c.iconBackgroundIconUrl != null) {
                    imageThumbBg.setPadding(c.iconBackgroundInset)
                    imageThumbBg.setImageDrawable(Icon(c.iconBackgroundIconUrl).drawable)
                } else {
                    imageThumbBg.setImageDrawable(null)
                }

                imageThumb.setPadding(c.iconInset)
                // The icon branch hides the initials text and shows both image layers.
                imageThumb.setImageDrawable(icon!!.drawable)
                imageThumb.visible(true)
                imageThumbBg.visible(true)
                inicialsTextView.visible(false)
            } else {

                // The name is split on single spaces after the two cleanup extensions run. "Jan
                // Novak" gives ["Jan", "", "Novak"], and the empty part is skipped, so the
                // initials are "JN". A null card or name leaves the initials empty.
                val nameParts: List<String>? =
                    businessCard?.name?.ignoreTituls()?.ignoreEvidencniCislo()?.split(" ")

                nameParts?.let { parts ->
                    parts.forEach {
                        if (it.isNotEmpty()) inicials += it[0]
                    }
                }

                // Colors are only set when configured, so a recycled view keeps whatever color an
                // earlier bind applied.
                inicialsBgColor?.let {
                    inicialsTextView.setBackgroundColor(it)
                }
                inicialsTextColor?.let {
                    inicialsTextView.setTextColor(it)
                }

                inicialsTextView.text = if (allInicialsUpperCase) inicials.toUpperCase() else inicials
                inicialsTextView.visible(true)
                imageThumb.visible(false)
                imageThumbBg.visible(false)
            }
        }

        // Once filled from the card, the value stays on the widget, so later binds reuse it.
        if (thumbnailUrl == null)
            thumbnailUrl = businessCard?.thumbnailUrl

        // Cancels any pending Glide load on the recycled imageThumb, so an earlier request cannot
        // land in this bind.
        GlideApp.with(appContext).clear(imageThumb)
        if (thumbnailUrl.isNullOrBlank()) {
            initInicial()
        } else if (!thumbnailUrl!!.startsWith("placeholder://")) {
            // The spinner is handed to DefaultBitmapListener together with initInicial as its
            // callback.
            progressBar.visibility = View.VISIBLE

            // Prefers the model that PreparatorUtils derives from the URL, and loads the raw
            // string only when that model is null.
            val imageToLoad = PreparatorUtils.getImageToLoadByGlide(thumbnailUrl)
            if (imageToLoad != null) {
                // Circle-cropped and cached on disk, but kept out of the memory cache.
                GlideApp.with(appContext)
                    .asBitmap()
                    .load(imageToLoad)
                    .apply(RequestOptions.circleCropTransform())
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .skipMemoryCache(true)
                    .listener(
                        DefaultBitmapListener.instance(
                            progressBar
                        ) { initInicial() }
                    )
                    .into(imageThumb)
                // The photo is shown at once, and the initials and background layers are hidden
                // while the load runs.
                imageThumb.visible(true)
                inicialsTextView.visible(false)
                imageThumbBg.visible(false)
            } else {
                GlideApp.with(appContext)
                    .asBitmap()
                    .load(thumbnailUrl!!)
                    .apply(RequestOptions.circleCropTransform())
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .skipMemoryCache(true)
                    .listener(
                        DefaultBitmapListener.instance(
                            progressBar
                        ) { initInicial() }
                    )
                    .into(imageThumb)
                imageThumb.visible(true)
                inicialsTextView.visible(false)
                imageThumbBg.visible(false)
            }
        } else {
            initInicial()
        }

        /** Name */
        nameTextView.text = businessCard?.name

        nameTextColor?.let {
            nameTextView.setTextColor(it)
        }

        // Computed once and captured by the click listener below, so collapse restores the short
        // description only when one exists.
        val hasDescription = !businessCard?.description.isNullOrBlank()

        // On API 24 and above, compact HTML mode is used; older versions fall back to the
        // deprecated single-argument call. A blank description becomes an empty string.
        descriptionTextView.text = if (businessCard?.description.isNullOrBlank()) {
            ""
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(
                businessCard?.description,
                Html.FROM_HTML_MODE_COMPACT
            )
        } else {
            @Suppress("DEPRECATION")
            Html.fromHtml(businessCard?.description)
        }

        /** Add content */
        itemsLinearLayout.removeAllViews()

        /** Description view */
        if (hasDescription)
            // The full description is also added as the first list row. The header copy is hidden
            // while the card is expanded.
            itemsLinearLayout.addView(this@MpBusinessCardWidget.getTextView(context, businessCard?.description!!))

        /** Location view */
        var locationText: String? = null

        // Both coordinates must be present; otherwise locationText stays null and no map row is
        // added.
        val lat = businessCard?.location?.latitude
        val lon = businessCard?.location?.longitude

        if (lat != null && lon != null)
            locationText = "Zobrazit na map\u011b"

        locationText?.let { locn ->
            itemsLinearLayout.addView(
                getButtonView(
                    context = context,
                    iconUrl = "assets://poi",
                    text = locn,
                    clickable = (lat != null && lon != null),
                    function = { if (lat != null && lon != null) MapOpener(lat, lon) }
                )
            )
        }

        /** Phone view */
        businessCard?.phones?.forEach {
            // Each phone number becomes a dial intent with a tel: URI. The new-task flag lets
            // startActivity work even when appContext is not an Activity context.
            itemsLinearLayout.addView(
                getButtonView(
                    context = context,
                    iconUrl = "assets://phone",
                    text = it,
                    function = {
                        appContext.startActivity(
                            Intent(Intent.ACTION_DIAL, Uri.parse("tel:$it")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    }
                )
            )
        }

        /** Email view */
        businessCard?.emails?.forEach {
            // Each email opens a compose screen through ACTION_SENDTO with a mailto: URI.
            itemsLinearLayout.addView(
                getButtonView(
                    context = context,
                    iconUrl = "assets://email",
                    text = it,
                    function = {
                        appContext.startActivity(
                            Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$it")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    }
                )
            )
        }

        /** WWW view */
        businessCard?.webLinks?.forEach {
            // Web links are opened from the view's own context without the new-task flag.
            itemsLinearLayout.addView(
                getButtonView(
                    context = context,
                    iconUrl = "assets://spoon",
                    text = it,
                    function = {
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it)))
                    }
                )
            )
        }

        // Restores wrap-content height for the freshly added rows before the visibility is
        // applied.
        itemsLinearLayout.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT

        // Applies the stored state directly without animation. Only the up arrow is tinted with
        // tintColor.
        if (this@MpBusinessCardWidget.expanded) {
            this.arrowImageView.setImageDrawable(
                this.etDrawable(
                    R.drawable.ic_arrow_up,
                    this@MpBusinessCardWidget.tintColor
                )
            )
            descriptionTextView.visible(false)
            itemsLinearLayout.visibility = View.VISIBLE
        } else {
            this.arrowImageView.setImageDrawable(this.etDrawable(R.drawable.ic_arrow_down))
            descriptionTextView.visible(hasDescription)
            itemsLinearLayout.visibility = View.GONE
        }

        /**
         * Accessibility
         */
        val initAccessibility: () -> Unit = {

            val accessibilityLabel = if (this@MpBusinessCardWidget.expanded)
                R.string.access_businesscard_collapse
            else
                R.string.access_businesscard_expand

            ViewCompat.setAccessibilityDelegate(
                titleLinearLayout,
                EtAccessibilityDelegate(appContext.getString(accessibilityLabel))
            )
        }

        // The label describes the action a tap will perform: collapse when expanded, expand when
        // collapsed.
        initAccessibility()

        // Flips the stored state first and then animates the list with expand() and collapse()
        // rather than setting its visibility directly. Each branch re-runs initAccessibility so
        // the label matches the new state.
        titleLinearLayout.setOnClickListener {

            this@MpBusinessCardWidget.expanded = !this@MpBusinessCardWidget.expanded

            if (this@MpBusinessCardWidget.expanded) {
                descriptionTextView.visible(false)
                arrowImageView.setImageDrawable(
                    appContext.getETDrawable(
                        R.drawable.ic_arrow_up,
                        this@MpBusinessCardWidget.tintColor
                    )
                )
                itemsLinearLayout.expand()

                initAccessibility()

            } else {
                descriptionTextView.visible(hasDescription)
                arrowImageView.setImageDrawable(appContext.getETDrawable(R.drawable.ic_arrow_down))
                itemsLinearLayout.collapse()

                initAccessibility()
            }
        }

        // Makes the with block, and so bind, evaluate to Unit.
        Unit
    }

    /**
     * Inflates with no parent, so the root's XML layout params are not applied. Returns the root
     * view, not the HtmlTextView inside it.
     */
    fun getTextView(context: Context, text: String): View {
        val vi: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        val v: View = vi.inflate(
            R.layout.widget_text,
            null
        )

        val textView: HtmlTextView = v.findViewById(R.id.textView)

        textView.setHtml(text)
        // Uses the same padding as the button rows, so the text lines up with them.
        v.setPadding(
            24.dp,
            8.dp,
            16.dp,
            8.dp
        )

        return v
    }

    /**
     * Builds one list row whose icon is tinted with the widget's tintColor.
     */
    @Suppress("SameParameterValue")
    fun getButtonView(context: Context, iconUrl: String, text: String, clickable: Boolean = true, function: () -> Unit): View {
        val vi: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        val view: View = vi.inflate(
            R.layout.widget_basic_button,
            null
        )

        val icon: AppCompatImageView = view.findViewById(R.id.iconAppCompactImageView)
        val textView: TextView = view.findViewById(R.id.titleTextView)
        val arrow: AppCompatImageView = view.findViewById(R.id.arrowAppCompactImageView)

        icon.setImageDrawable(Icon(
            iconUrl = iconUrl,
            tintColor = tintColor
        ).drawable)

        textView.text = text

        view.setPadding(
            24.dp,
            8.dp,
            16.dp,
            8.dp
        )

        // Non-clickable rows hide the arrow and get no click listener.
        arrow.visible(clickable)

        if (clickable)
            view.setOnClickListener {
                function()
            }

        // View.setForeground exists for all views only from API 23. There it resolves the theme's
        // selectableItemBackground to give press feedback; older versions get none.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val value = TypedValue()

            view.context.theme.resolveAttribute(android.R.attr.selectableItemBackground, value, true)
            view.foreground = ContextCompat.getDrawable(view.context, value.resourceId)
        }

        return view
    }
}
