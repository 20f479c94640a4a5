/*
 * Builds a collapsible contact card for a dynamic list: a round thumbnail, icon or initials, a
 * name, a short HTML summary, and a hidden list of description, address, phone, email and web
 * rows. bind fills the holder's views from the widget's mutable fields and chooses between loading
 * the thumbnail with Glide and calling bindInicials directly. bindInicials is also handed to the
 * image-load listener. The expanded field is shared by bind and the title click listener, so the
 * open or closed state carries over when the view is bound again. getTextView and getButtonView
 * build the rows that bind adds to itemsLinearLayout.
 */
package cz.jalmevel.cityguide.widget

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.text.Html
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

import cz.jalmevel.cityguide.DefaultBitmapListener
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.preparator.BusinessCard
import cz.jalmevel.cityguide.utils.ignoreEvidencniCislo
import cz.jalmevel.cityguide.utils.ignoreTituls
import cz.jalmevel.et_importer.util.PreparatorUtils
import cz.jalmevel.et_kutils.GlideApp
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.collapse
import cz.jalmevel.et_kutils.expand
import cz.jalmevel.et_kutils.etDrawable
import cz.jalmevel.et_kutils.dp
import cz.jalmevel.et_kutils.getETDrawable
import cz.jalmevel.et_kutils.visible
import cz.jalmevel.et_kutils.widgetBase.accessibility.EtAccessibilityDelegate
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget.DynamicViewHolder

import kotlinx.android.synthetic.main.widget_basic_button.view.*
import kotlinx.android.synthetic.main.widget_bussiness_card.view.*

import org.sufficientlysecure.htmltextview.HtmlTextView

/**
 * The same id is passed to the base class twice, once as a number and once as its string form; the
 * default is -1.
 */
class BusinessCardWidget(id: Long = -1) : MyDynamicWidget<DynamicViewHolder>(id, id.toString()) {
    /**
     * When one of these colors is null, bind leaves that view's current color unchanged.
     */
    var inicialsBgColor: Int? = null
    var inicialsTextColor: Int? = null
    var nameTextColor: Int? = null
    var allInicialsUpperCase: Boolean = false
    var tintColor: Int? = null
    /**
     * If this is null, bind fills it from businessCard.image, so after the first bind it keeps
     * that value.
     */
    var thumbnailUrl: String? = null
    var businessCard: BusinessCard? = null
    var icon: Icon? = null
    /**
     * Flipped by the title click listener and read on every bind to restore the arrow and row
     * visibility without animation.
     */
    var expanded = false

    override val viewLayoutId: Int
        get() = R.layout.widget_bussiness_card

    @SuppressLint("SetTextI18n")
    override fun bind(holder: DynamicViewHolder) {
        holder.itemView.apply {
            // Kept as a lambda so it can run directly when there is no thumbnail to load and also be
            // passed to the image-load listener.
            val bindInicials = {
                if (icon != null) {
                    // A background image made for business cards takes precedence over the general
                    // icon background; if neither is set, the background is cleared.
                    if (c.iconBussionessCardBackgroundIconUrl != null || c.iconBackgroundIconUrl != null) {
                        imageThumbBg.setPadding(c.iconBackgroundInset)
                        imageThumbBg.setImageDrawable(
                            Icon(c.iconBussionessCardBackgroundIconUrl ?: c.iconBackgroundIconUrl).drawable
                        )
                    } else {
                        imageThumbBg.setImageDrawable(null)
                    }
                    imageThumb.setPadding(c.iconInset)
                    imageThumb.setImageDrawable(icon!!.drawable)
                    imageThumb.visible(true)
                    imageThumbBg.visible(true)
                    inicialsTextView.visible(false)
                } else {
                    // Initials come from the first character of each space-separated word after
                    // both filters run. "Jan  Novak" splits into "Jan", "" and "Novak", which
                    // gives 'J', "" and 'N', so the result is "JN". A null card or name gives "".
                    var initials = businessCard?.name?.ignoreTituls()?.ignoreEvidencniCislo()?.split(" ")
                        ?.map {
                            if (it.isNotEmpty())
                                it[0]
                            else
                                ""
                        }
                        ?.joinToString(separator = "") ?: ""
                    // u reditele se inicialy nezobrazuji
                    if (businessCard?.text?.contains("Ředitel") == true) {
                        initials = ""
                    }
                    inicialsBgColor?.let { inicialsTextView.setBackgroundColor(it) }
                    inicialsTextColor?.let { inicialsTextView.setTextColor(it) }
                    // Case is changed only when allInicialsUpperCase is set; otherwise the
                    // initials keep the name's own casing.
                    inicialsTextView.text = if (allInicialsUpperCase) initials.toUpperCase() else initials
                    inicialsTextView.visible(true)
                    imageThumb.visible(false)
                    imageThumbBg.visible(false)
                }
            }

            if (thumbnailUrl == null) {
                thumbnailUrl = businessCard?.image
            }

            // Clears any earlier Glide request on imageThumb so a reused view does not show an old
            // image or get a late result.
            GlideApp.with(appContext).clear(imageThumb)
            if (!thumbnailUrl.isNullOrBlank()) {
                // adresy placeholder:// se nenacitaji
                if (!thumbnailUrl!!.startsWith("placeholder://")) {
                    progressBar.visibility = View.VISIBLE
                    // If this returns null, the raw thumbnailUrl string is loaded instead.
                    val imageToLoad = PreparatorUtils.getImageToLoadByGlide(thumbnailUrl)
                    if (imageToLoad != null) {
                        // The image is cropped to a circle and cached on disk, but the memory
                        // cache is skipped.
                        GlideApp.with(appContext).asBitmap().load(imageToLoad).apply(RequestOptions.circleCropTransform())
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .skipMemoryCache(true)
                            .listener(
                                DefaultBitmapListener.instance(
                                    progressBar,
                                    this.postedAction(bindInicials)
                                )
                            )
                            .into(imageThumb)
                        // The thumbnail is shown right away. The listener gets bindInicials
                        // through postedAction and can switch the views back to the icon or
                        // initials.
                        imageThumb.visible(true)
                        inicialsTextView.visible(false)
                        imageThumbBg.visible(false)
                    } else {
                        GlideApp.with(appContext).asBitmap().load(thumbnailUrl!!).apply(RequestOptions.circleCropTransform())
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .skipMemoryCache(true)
                            .listener(
                                DefaultBitmapListener.instance(
                                    progressBar,
                                    this.postedAction(bindInicials)
                                )
                            )
                            .into(imageThumb)
                        imageThumb.visible(true)
                        inicialsTextView.visible(false)
                        imageThumbBg.visible(false)
                    }
                } else {
                    bindInicials()
                }
            } else {
                bindInicials()
            }

            nameTextView.text = businessCard?.name
            if (nameTextColor != null) {
                nameTextView.setTextColor(nameTextColor!!)
            }

            val text = businessCard?.text
            val descriptionVisible = !text.isNullOrBlank()
            // Before Android N, the one-argument fromHtml overload is used. A blank text gives an
            // empty summary.
            descriptionTextView.text = if (text.isNullOrBlank()) {
                ""
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT)
                else
                    @Suppress("DEPRECATION") Html.fromHtml(text)
            }
            // Rows are rebuilt on every bind; without this, a rebound view would collect duplicate
            // rows.
            itemsLinearLayout.removeAllViews()


            if (descriptionVisible) {
                // The full text is repeated as the first row and rendered by HtmlTextView. The
                // collapsed summary above is hidden once the card expands.
                itemsLinearLayout.addView(getTextView(context, text!!))
            }

            // A blank address counts as no address.
            val address: String? = if (!businessCard?.address.isNullOrBlank()) businessCard?.address else null

            // Coordinates that are missing or cannot be parsed become null.
            val latitude = businessCard?.latitude?.toDoubleOrNull()
            val longitude = businessCard?.longitude?.toDoubleOrNull()
            // The map label is used only when there is no address and both coordinates parse. An
            // address with latitude "abc" still gets a row, but with no arrow and no click
            // handler.
            val addressText = if (address == null && latitude != null && longitude != null) {
                "Zobrazit na mapě"
            } else {
                address
            }
            addressText?.let {
                itemsLinearLayout.addView(getButtonView(context, "assets://poi", it, latitude != null && longitude != null) {
                    // mapAction returns a function, and it is invoked here when the row is tapped.
                    mapAction(latitude, longitude)()
                })
            }

            // Each phone, email and web entry gets its own row, with an action bound to that
            // entry.
            businessCard?.phones?.forEach { phone ->
                itemsLinearLayout.addView(getButtonView(context, "assets://phone", phone) { phoneAction(phone)() })
            }


            businessCard?.email?.forEach { email ->
                itemsLinearLayout.addView(getButtonView(context, "assets://email", email) { emailAction(email)() })
            }

            businessCard?.www?.forEach { web ->
                itemsLinearLayout.addView(getButtonView(context, "assets://spoon", web) { wwwAction(web, this, this@BusinessCardWidget)() })
            }

            // Height is reset to wrap content so the list sizes itself to the rows just added.
            itemsLinearLayout.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT

            // The arrow is tinted with tintColor only in the expanded state, both here and in the
            // click listener.
            if (expanded) {
                arrowImageView.setImageDrawable(etDrawable(this, R.drawable.ic_arrow_up, tintColor))
                descriptionTextView.visible(false)
                itemsLinearLayout.visibility = View.VISIBLE
            } else {
                arrowImageView.setImageDrawable(etDrawable(this, R.drawable.ic_arrow_down))
                descriptionTextView.visible(descriptionVisible)
                itemsLinearLayout.visibility = View.GONE
            }

            // The announced action is the one a tap would perform: collapse while expanded, expand
            // while collapsed.
            val setupAccessibilityDelegate = {
                val localizedExpandedAction = if (expanded) {
                    R.string.access_businesscard_collapse
                } else {
                    R.string.access_businesscard_expand

                }
                ViewCompat.setAccessibilityDelegate(
                    titleLinearLayout,
                    EtAccessibilityDelegate(
                        appContext.getString(localizedExpandedAction)
                    )
                )
            }

            // Runs once per bind and again after each toggle, so the label always matches the
            // current state.
            setupAccessibilityDelegate()

            titleLinearLayout.setOnClickListener {
                // The widget's field is changed, not a local value, so the new state holds on the
                // next bind.
                expanded = !expanded
                if (expanded) {
                    descriptionTextView.visible(false)
                    arrowImageView.setImageDrawable(appContext.getETDrawable(R.drawable.ic_arrow_up, tintColor))
                    // Unlike bind, the click path animates the list with expand and collapse
                    // instead of setting its visibility.
                    itemsLinearLayout.expand()
                    setupAccessibilityDelegate()
                } else {
                    descriptionTextView.visible(descriptionVisible)
                    arrowImageView.setImageDrawable(appContext.getETDrawable(R.drawable.ic_arrow_down))
                    itemsLinearLayout.collapse()
                    setupAccessibilityDelegate()
                }
            }

        }
    }

    /**
     * Inflated with no parent, so the layout params come from addView. The padding matches the
     * button rows.
     */
    fun getTextView(context: Context, text: String): View {
        val inflater =
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val v = inflater.inflate(R.layout.widget_text, null)
        v.findViewById<HtmlTextView>(R.id.textView).setHtml(text)
        v.setPadding(24.dp, 8.dp, 16.dp, 8.dp)
        return v
    }

    /**
     * The icon is tinted with tintColor. The arrow and click listener are added only when
     * clickable is true.
     */
    fun getButtonView(
        context: Context,
        iconUrl: String,
        text: String,
        clickable: Boolean = true,
        function: () -> Unit
    ): View {
        val inflater =
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val v = inflater.inflate(R.layout.widget_basic_button, null)

        v.iconAppCompactImageView.setImageDrawable(Icon(iconUrl, tintColor).drawable)
        v.titleTextView.text = text
        v.setPadding(24.dp, 8.dp, 16.dp, 8.dp)
        v.arrowAppCompactImageView.visible(clickable)
        if (clickable) {
            v.setOnClickListener { function() }
        }

        // On Android M and later, the theme's selectableItemBackground is set as the row's
        // foreground to give touch feedback; older versions get no foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val outValue = TypedValue()
            v.context.theme.resolveAttribute(
                android.R.attr.selectableItemBackground,
                outValue,
                true
            )
            v.foreground = ContextCompat.getDrawable(v.context, outValue.resourceId)
        }
        return v
    }


}
