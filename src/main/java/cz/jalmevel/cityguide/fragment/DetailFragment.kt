/*
 * Builds the detail screen for one ItemFull as a flat list of widgets and hands that list to the
 * inherited adapter. showData picks the data source. A serialized item in the arguments is
 * rendered at once, or after its child POIs arrive from the view model. A bare guid is posted to
 * the view model and rendered when EagerObserver fires. logic appends widget groups in a fixed
 * order, passes each click handler the same items list, fragment, item, caption image and POIs,
 * and then hides the loading indicator. newInstance fills the argument bundle that
 * prepareNavigation, the menu, onActivityCreated and showData all read.
 */
package cz.jalmevel.cityguide.fragment

import android.graphics.PorterDuff
import android.graphics.Typeface
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast
import androidx.core.net.toUri
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.TypeConvertors
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.constant.AttributeType
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.preparator.Attribute
import cz.jalmevel.cityguide.utils.CityguideDateUtils
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.utils.IconStateType
import cz.jalmevel.cityguide.utils.OneSignalUtils
import cz.jalmevel.cityguide.utils.SMSInfo
import cz.jalmevel.cityguide.utils.extractAttrs
import cz.jalmevel.cityguide.widget.ListItemWidgetPoi
import cz.jalmevel.cityguide.widget.ParkingProgressBarWidget
import cz.jalmevel.cityguide.widget.RatingCommentaryWidget
import cz.jalmevel.cityguide.widget.SlideWidget
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_gallery.PhotoPagerFragment
import cz.jalmevel.et_importer.util.PreparatorUtils
import cz.jalmevel.et_kutils.ChromeTabUtils
import cz.jalmevel.et_kutils.ColorsUtils
import cz.jalmevel.et_kutils.Defaults
import cz.jalmevel.et_kutils.DisplayUtils
import cz.jalmevel.et_kutils.EtColorRes
import cz.jalmevel.et_kutils.IntentUtils
import cz.jalmevel.et_kutils.NetworkUtils
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.etColor
import cz.jalmevel.et_kutils.etDrawable
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.lets
import cz.jalmevel.et_kutils.notBlank
import cz.jalmevel.et_kutils.spaceAfterChar
import cz.jalmevel.et_kutils.html.parser.HTMLParser
import cz.jalmevel.et_kutils.html.utils.BlockRenderer
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.widgets.RoundedButtonWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidgetWithChromeTab
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import timber.log.Timber

/**
 * Declared open, with logic internal open, so a subclass can change how the widget list is built
 * and keep the argument handling, menu and navigation set-up.
 */
open class DetailFragment : BaseDynamicWidgetFragmentV2(false) {

    /**
     * Shows the toolbar in the section color with the section title, then sets the action bar
     * title to the generic detail string and passes false to handleBottomNavigation.
     */
    override fun prepareNavigation(activity: FragmentActivity) {
        super.prepareNavigation(activity)
        (activity as? MainActivity)?.showToolbar(sectionColor, sectionTitle, true)
        val activity = activity as MainActivity

        // Runs after showToolbar, so this string is the last title assigned to the action bar
        // here.
        activity.supportActionBar?.setTitle(appContext.getString(R.string.detail))
        activity.handleBottomNavigation(false)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // When newInstance got sharable = null, SHARABLE is never put and getBoolean falls back to
        // c.shareEnabled; the elvis covers a fragment with no arguments at all.
        if (arguments?.getBoolean(SHARABLE, c.shareEnabled) ?: c.shareEnabled) {
            createMenuItem(appContext.getString(R.string.share), Icon("assets://share", appContext.getETColor(R.color.toolbarMenuItemTint)).drawable, click = { share() })
        }

        if (c.showFavorite) {
            //favourite
            arguments?.let { args ->
                val guid = args.getLong(ITEM_GUID)
                // let is inline, so this return exits onCreateOptionsMenu itself: if either heart
                // drawable fails to load, the delete and edit items below are not created either.
                val favOnIcon = etDrawable(R.drawable.icon_srdce_00, color = etColor(R.color.toolbarMenuItemTint)) ?: return
                val favOffIcon = etDrawable(R.drawable.icon_srdce_thoseg, color = etColor(R.color.toolbarMenuItemTint)) ?: return

                // The accessibility description follows the current membership of the guid in
                // CityguidePrefs.favoriteItems: "remove" when it is already a favourite, "add"
                // otherwise.
                val description = if (CityguidePrefs.favoriteItems.contains(guid)) R.string.access_favourites_remove else R.string.access_favourites_add
                // guid comes from ITEM_GUID, which getLong returns as 0 when the key is absent;
                // FavouriteClick gets both drawables so it can swap them when toggled.
                favItem = createMenuItem(appContext.getString(R.string.favourite), favOnIcon, getString(description), FavouriteClick(guid, favOnIcon, favOffIcon, this))
                // A guid already in favourites gets favOffIcon and any other guid gets favOnIcon.
                favItem?.icon = if (CityguidePrefs.favoriteItems.contains(guid)) favOffIcon else favOnIcon
            }

        }

        (arguments?.getSerializable(ITEM_FULL) as? ItemFull)?.let { item ->
            if (item.originalEditorItem != null && item.parentSectionBrief != null) {
                // Copied into non-null locals after the null check so DeleteClick and EditClick
                // receive plain values.
                val editorItem = item.originalEditorItem!!
                val sectionBrief = item.parentSectionBrief!!

                // Delete and edit are offered only when the editor item's creator equals
                // OneSignalUtils.id; edit is nested inside the delete block, so it appears only if
                // the delete drawable also loaded.
                if (editorItem.creator == OneSignalUtils.id) {
                    etDrawable(R.drawable.ic_delete, color = etColor(R.color.toolbarMenuItemTint))?.let { deleteIcon ->
                        createMenuItem("Smazat", deleteIcon, click = DeleteClick(editorItem, this))

                        etDrawable(R.drawable.ic_edit_black, color = etColor(R.color.toolbarMenuItemTint))?.let { editIcon ->
                            createMenuItem("Editovat", editIcon, click = EditClick(editorItem, sectionBrief, this))
                        }
                    }
                }
            }
        }
    }

    /**
     * Sharing goes through the eager item in the view model: ShareObserver is attached only when
     * online, otherwise a no-internet toast is shown and nothing is observed.
     */
    fun share() {
        if (NetworkUtils.isOnline()) {
            viewModel.itemEager.observe(this, ShareObserver(this))
        } else {
            Toast.makeText(appContext, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Favourite menu item from onCreateOptionsMenu; stays null when c.showFavorite is false or the
     * fragment has no arguments.
     */
    var favItem: MenuItem? = null

    /**
     * The section color is set before super.onActivityCreated, so it is already in place when the
     * base implementation runs; the dark variant is derived only when
     * c.computeStatusBarColorDetail is set.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        arguments?.getInt(SECTION_COLOR)?.let {
            sectionColor = it
            if (c.computeStatusBarColorDetail) {
                sectionColorDark = ColorsUtils.darken(it, 12)
            }

        }
        super.onActivityCreated(savedInstanceState)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Tints the indeterminate spinner with the section color and shows loading, which stays
        // until logic calls hideLoading.
        view.findViewById<ProgressBar>(R.id.progressBar).indeterminateDrawable?.setColorFilter(sectionColor, PorterDuff.Mode.SRC_IN)
        w.showLoading()
    }

    /**
     * Hides the toolbar and replaces the container with a PhotoPagerFragment opened at
     * selectedPhotoId; the back-stack entry makes Back return to this detail, and
     * commitAllowingStateLoss avoids the exception a plain commit throws after state is saved.
     */
    fun getOpenGalleryClickListener(photos: ArrayList<PhotoPagerFragment.Photo>, selectedPhotoId: Long) = View.OnClickListener {
        (activity as? MainActivity)?.hideToolbar()
        activity?.supportFragmentManager?.beginTransaction()?.let { fragmentTransaction ->
            fragmentTransaction.addToBackStack("PhotoPagerFragment")
                .replace(
                    R.id.container,
                    PhotoPagerFragment.newInstance(photos, selectedPhotoId, true),
                    "PhotoPagerFragment"
                ).commitAllowingStateLoss()
        }
    }

    /**
     * Rebuilds the whole widget list from scratch on every call and replaces the adapter data at
     * the end, so calling it again (for example on each new POI emission) does not duplicate
     * widgets.
     */
    internal open fun logic(item: ItemFull, poiItems: List<ItemFull>? = null) {
        // Caption image as (attribute guid, image URI or URL, scale hint taken from the attribute
        // value); stays null when no slider image has a path or URL.
        var captionImageUrl: Triple<Long, String, String?>? = null

        val items = MyDynamicWidgetListModel()

        val sliderImageAttrs = item.extractAttrs(AttributeType.SLIDER_IMAGE)

        //photos pro widgetGallery
        val photos = arrayListOf<PhotoPagerFragment.Photo>()

        // Attributes with neither URL nor path are skipped. The first remaining one becomes the
        // caption, and every remaining one goes into photos. Example: [A blank, B url, C path]
        // gives caption B and photos [B, C].
        sliderImageAttrs.forEach { sliderImageAttr ->

            if (sliderImageAttr.url.isNullOrBlank() && sliderImageAttr.path?.value.isNullOrBlank()) return@forEach

            // A path that PreparatorUtils cannot resolve gives null here, so that photo falls back
            // to its URL below.
            val localPath = if (sliderImageAttr.path?.value.isNullOrBlank()) null else PreparatorUtils.getLocalFilePath(sliderImageAttr.path!!.value)?.toUri()?.toString()

            if (captionImageUrl == null && (localPath != null || sliderImageAttr.url != null)) {
                captionImageUrl = Triple(sliderImageAttr.guid, localPath ?: sliderImageAttr.url ?: "", sliderImageAttr.value)
            }

            //photos pro widgetGallery
            photos.add(PhotoPagerFragment.Photo().apply {
                id = sliderImageAttr.guid
                if (localPath != null) {
                    path = localPath
                } else {
                    url = sliderImageAttr.url
                }
            })
        }

        captionImageUrl?.let { triple ->
            val scaleType = if (triple.third == "centerInside") ImageView.ScaleType.CENTER_INSIDE else ImageView.ScaleType.CENTER_CROP
            val imageWidget = W.detailImageWidget(triple.second, scaleType).apply {

                // Tapping the header image opens the gallery at the caption photo's guid.
                setOnClickListener(getOpenGalleryClickListener(photos, triple.first))

                accessibilityClickText = getString(R.string.access_show_gallery)
            }
            items.add(imageWidget)
        }

        //HEADER 'NÁZEV'----------------------------------------------------------------------
        items.add(TextWidget().apply {
            // An item without a title shows the generic detail string as its heading.
            text = item.title ?: appContext.getString(R.string.detail)
            textSizePx = appContext.resources.getDimension(R.dimen.text_biggest)
            accessibilityIsHeader = true
        })

        // The free-spots value is expected as "free/total": "12/40" gives value 12 and max 40. Any
        // split that does not give exactly two parts adds no widget.
        item.attributes.find { it.type == AttributeType.PARKING_FREE_SPOTS.value }?.let { progress ->
            progress.value?.split("/")?.let {
                if (it.size == 2) {
                    items.add(ParkingProgressBarWidget().apply {
                        max = it[1].toInt()
                        value = it[0].toInt()
                        paddingLeftPx = 32.getDp()
                        paddingRightPx = 32.getDp()
                    })
                }
            }
        }


        //----- MPLA BUTTON
        item.attributes.find { it.type == AttributeType.MPLA_PARKING.value }?.let { mplaAttribute ->
            mplaAttribute.value?.let { key ->
                items.add(RoundedButtonWidget().apply {
                    fillColor = this@DetailFragment.context?.getETColor(R.color.colorPrimary)
                    textColorRes = R.color.white
                    heightPx = 50.getDp()
                    widthPx = ViewGroup.LayoutParams.MATCH_PARENT
                    roundRadiusPx = 30f.getDp()
                    text = "MPLA platba"
                    setOnClickListener(MplaClick(key, items, this@DetailFragment, item, captionImageUrl, poiItems))
                })
            }
        }

        //ITEM DATES BUTTONS  WIDGETS
        item.dates.forEach { date ->
            val widget = W.basicButtonWidget().apply {
                iconUrl = "assets://time"
                tintColor = sectionColor
                title = CityguideDateUtils.getFormattedDate(date)
                textColor = EtColorRes(R.color.gray_darker)
                accessibilityClickText = getString(R.string.access_save_calendar)
                setOnClickListener(DateClick(date, items, this@DetailFragment, item, captionImageUrl, poiItems))
            }
            items.add(widget)
        }



        // True only when the first GPX attribute has a non-blank path value. The location buttons
        // below are skipped entirely when FROM_MAP is true; when lets on the coordinates returns
        // null, a plain place button is added instead.
        val isGpxSet = !item.extractAttrs(AttributeType.GPX).firstOrNull()?.path?.value.isNullOrBlank()
        //location buttons are skipped when opened from the map
        if (!(arguments != null && requireArguments().getBoolean(FROM_MAP))) {

            //CIL NAVIGACE MAP BUTTON
            if (item.longitude.lets(item.latitude, MapButtonAction(items, isGpxSet, this@DetailFragment, item, captionImageUrl, poiItems)) == null) {
                //MISTO basic button
                item.place?.takeIf { it.isNotBlank() }?.let {
                    // The place fallback has no click listener and is shown only for a non-blank
                    // place, with surrounding whitespace trimmed.
                    items.add(W.basicButtonWidget().apply {
                        iconUrl = "assets://poi"
                        tintColor = sectionColor
                        textColor = EtColorRes(R.color.gray_darker)
                        title = it.trim()
                        hideArrow = true
                    })
                }
            }
        }

        //ACTION BUTTONS & BOOKING
        val buttonCTAsDownloaded = arrayListOf<Attribute>().apply {
            // Action buttons come first and booking buttons after them, each group in the order
            // extractAttrs returns it.
            addAll(item.extractAttrs(AttributeType.ACTION_BUTTON))
            addAll(item.extractAttrs(AttributeType.BOOKING))
        }

        // Both types share one loop. ACTION_BUTTON needs an attached activity and a URL; BOOKING
        // always adds a button labelled with the book string.
        buttonCTAsDownloaded.forEach { actionButton: Attribute ->
            if (actionButton.type == AttributeType.ACTION_BUTTON.value) {
                activity?.let {
                    // If the URL is null, return@let drops this button. Otherwise the label is the
                    // attribute text, falling back to the URL itself.
                    val onClick = ActionClick(it, actionButton.url
                        ?: return@let, actionButton, items, this@DetailFragment, item, captionImageUrl, poiItems)
                    items.add(getRoundedCTA(actionButton.text ?: actionButton.url
                    ?: return@let, onClick))
                }
            }

            if (actionButton.type == AttributeType.BOOKING.value) {
                // The booking button is built with getRoundedCTA, so it gets the same
                // section-colored style as the action buttons.
                val bookingOnClick = BookingClick(items, this, item, captionImageUrl, poiItems)
                items.add(getRoundedCTA(appContext.getString(R.string.book), bookingOnClick))
            }
        }

        //GPX buttons
        item.extractAttrs(AttributeType.GPX).firstOrNull()?.let { gpxAttr ->
            gpxAttr.path?.let { _ ->
                val gpxOnClick = GpxClick(gpxAttr.path!!, items, this, item, captionImageUrl, poiItems)
                // Only the first GPX attribute is used, and the button is added when its path
                // object is non-null, even if its value is blank.
                items.add(getRoundedCTA(appContext.getString(R.string.show_on_map), gpxOnClick))
            }
        }


        //SECTION TEXT -----------------------------------------------------------------------
        item.textBlocks?.takeIf { it.isNotBlank() }?.let { //json string v item.textBlock(BlockRenderer)
            // Text source priority is block JSON, then HTML, then raw text. Each let yields
            // addAll's Boolean result, which is never null, so the next elvis branch runs only
            // when the previous text is null or blank.
            items.addAll(BlockRenderer.getWidgetsFromJson(it))
        } ?: item.textHtml?.takeIf { it.isNotBlank() }?.let { //pokud item.textBlocks je null pouzijeme item.htmlText(HTMLParser)

            // HTML is first converted by HTMLParser into the string format BlockRenderer reads, so
            // HTML and block text end up as the same widget types.
            val parser = HTMLParser()
            val html = parser.parseToString(it)
            // Link handler: tel: dials, mailto: opens an email intent, a leading "/" is resolved
            // against c.defaultRootUrl, and anything else opens in a Chrome tab. It always returns
            // true, so links are never left to default handling.
            items.addAll(BlockRenderer.getWidgetsFromJson(html, onLinkClick = { url: String, position: Int ->

                try {
                    if (!url.startsWith("tel:")) {
                        if (url.startsWith("mailto:")) {
                            try {
                                // Everything after "mailto:" is passed on as the address; an
                                // exception here is swallowed and the link still counts as
                                // handled.
                                val email = url.substring("mailto:".length)
                                IntentUtils.startSafe(appContext, IntentUtils.sendEmail(email))
                                return@getWidgetsFromJson true
                            } catch (e: Exception) {
                                return@getWidgetsFromJson true
                            }
                        } else {
                            if (!url.startsWith("/")) {
                                ChromeTabUtils.launch(url, sectionColor)
                                return@getWidgetsFromJson true
                            } else {
                                // A relative link such as "/events" opens as c.defaultRootUrl
                                // followed by "/events". If either launch throws, the outer catch
                                // lets control reach the failure toast.
                                ChromeTabUtils.launch("${c.defaultRootUrl}$url", sectionColor)
                                return@getWidgetsFromJson true
                            }

                        }
                    } else {
                        try {
                            // A failure while dialing shows the invalid-number toast rather than
                            // the generic failure toast below.
                            val phoneNumber = url.substring("tel:".length)
                            IntentUtils.startSafe(appContext, IntentUtils.callPhoneNumber(phoneNumber))
                            return@getWidgetsFromJson true
                        } catch (e: Throwable) {
                            Toast.makeText(appContext, appContext.getString(R.string.invalid_number), Toast.LENGTH_SHORT).show()
                            return@getWidgetsFromJson true
                        }
                    }
                } catch (e: Throwable) {
                    //handled by the failure toast below
                }
                Toast.makeText(appContext, appContext.getString(R.string.failed_to_open_target), Toast.LENGTH_SHORT).show()

                return@getWidgetsFromJson true
            }))


        } ?: item.text?.takeIf { it.isNotBlank() }?.let {
            //pokud jsou oba null zobrazime raw text
            items.add(TextWidgetWithChromeTab().apply {
                // Raw text fallback: links use the section color, both as link color and as Chrome
                // tab toolbar color, and are handled by TabLinkClick.
                text = item.text ?: appContext.getString(R.string.text)
                linkColor = sectionColor
                textSizePx = DisplayUtils.spToPx(14f)

                toolbarColor = sectionColor
                linespacingMultiplier = 1.5f
                onLinkClick = TabLinkClick(this)
            })
        }


        // Runs only when there is at least one ITEM_EVENTS attribute. runBlocking holds the
        // calling thread until EventsBlock completes on the IO dispatcher, so whatever it adds
        // lands before the opening hours section.
        val events = item.extractAttrs(AttributeType.ITEM_EVENTS)
        events?.let {

            it.firstOrNull()?.let {
                runBlocking(Dispatchers.IO, EventsBlock(items, this@DetailFragment, item, captionImageUrl, poiItems))
            }
        }

        //HODINY
        item.time?.takeIf { it.isNotEmpty() }?.let { time ->

            items.add(W.detailHeaderSeparatorWidget())
            // The opening hours section (separator, header, text) appears only for a non-empty
            // time string.
            items.add(W.detailHeaderWidget(appContext.getString(R.string.office_hours)))

            items.add(TextWidgetWithChromeTab().apply {
                text = time
                linkColor = sectionColor
                linespacingMultiplier = 1.5f
            })
        }


        //SLIDES/GALLERIES ------------------------------------------------------------------------------
        val sliderItems = arrayListOf<SlideWidget.SliderItem>()
        // Index 0 is left out of the strip because the caption widget shows the first slider
        // image. Each slide opens the gallery at its own guid, so two or more slider attributes
        // are needed for a strip.
        sliderImageAttrs.forEachIndexed { index, atr -> //first image is skipped
            if (index <= 0) return@forEachIndexed
            sliderItems.add(SlideWidget.SliderItem("", "", null, atr.url, atr.path?.value, getOpenGalleryClickListener(photos, atr.guid)))
        }
        // Without any slides, no slide widget is added.
        if (sliderItems.isNotEmpty()) {
            items.add(W.slideWidget(sliderItems).apply {

                paddingTopPx = Defaults.paddingTop
                paddingBottomPx = Defaults.paddingBottom
                heightPx = 100.getDp()
                cornerRadiusPx = 10f.getDp()
                spaceBetweenImagesPx = Defaults.paddingRight
            })
        }

        //URL
        item.url?.takeIf { !it.isBlank() }?.let { url ->
            if (!url.startsWith("piseckem://")) {
                items.add(W.basicButtonWidget().apply {
                    textColor = sectionColor
                    typeFace = Typeface.BOLD
                    tintColor = sectionColor
                    iconUrl = "assets://globe"
                    iconSize = 32.getDp()
                    iconRightMargin = 8.getDp()
                    title = appContext.getString(R.string.show_online_detail)
                    activity?.let {
                        setOnClickListener(OnlineClick(it, this, url, items, this@DetailFragment, item, captionImageUrl, poiItems))

                        accessibilityClickText = getString(R.string.access_show_online)
                    }
                })
            }
        }

        //-----------------------------------------------------
        val contactAttrs = item.extractAttrs(AttributeType.CONTACT_EMAIL, AttributeType.CONTACT_PHONE, AttributeType.CONTACT_WEB, AttributeType.CONTACT_DATOVA_SCHRANKA)

        // Computed here but used after the attachments section. Contacts count only with a
        // non-empty value, while any contact attribute counts regardless of its value, so the
        // header can appear even when no contact button is added.
        val showContactHeader = item.contacts.filter { !it.value.isNullOrEmpty() }.isNotEmpty() || contactAttrs.isNotEmpty()

        //ITEM LIST WIDGETS - POI'S - PODRISENE POIS
        poiItems?.takeIf { it.isNotEmpty() }?.let { pois ->
            items.add(W.detailHeaderSeparatorWidget())
            // Child POIs get a separator and header, then one row each; PoiClick receives the
            // subitem plus the usual context.
            items.add(W.detailHeaderWidget(R.string.detail_header_pois))

            pois.forEach { subitem ->
                items.add(ListItemWidgetPoi().apply {
                    paddingRightPx = 8.getDp()
                    paddingLeftPx = 8.getDp()
                    paddingTopPx = 8.getDp()
                    paddingBottomPx = 8.getDp()
                    titleText = subitem.title ?: appContext.getString(R.string.poi)

                    // A thumbnail path is used as the row image when present; otherwise the row
                    // image is built from the POI's icon URL, tinted with the section color.
                    subitem.thumbnailPath?.let { iconUrl = it.value } ?: kotlin.run { icon = Icon(subitem.iconUrl, sectionColor) }
                    iconTintColor = sectionColor

                    setOnClickListener(PoiClick(subitem, items, this@DetailFragment, item, captionImageUrl, poiItems))
                    accessibilityClickText = getString(R.string.access_show_poi_detail)
                })
            }
        }

        //PROMO CODE ------------------------------------------------------------------------------
        val promoAttrs = item.extractAttrs(AttributeType.PROMO_CODE)
        // The promo header is added when any promo attribute exists, but a button only for those
        // with a value, so the header can stand alone.
        if (promoAttrs.isNotEmpty()) {
            items.add(W.detailHeaderSeparatorWidget())
            items.add(W.detailHeaderWidget(R.string.detail_header_promo))
        }

        promoAttrs.forEach { attr ->
            attr.value?.let { promoCode ->
                items.add(W.basicButtonWidget().apply {
                    textColor = EtColorRes(R.color.gray_darker)
                    title = promoCode
                    tintColor = sectionColor
                    iconUrl = "assets://spoon"
                    // PromoClick receives the code itself. The accessibility text reuses the
                    // POI-detail string.
                    setOnClickListener(PromoClick(promoCode, items, this@DetailFragment, item, captionImageUrl, poiItems))
                    accessibilityClickText = getString(R.string.access_show_poi_detail)
                })
            }
        }

        //SOUBORY -----------------------------------------------------------------------
        val attachmentAttrs = item.extractAttrs(AttributeType.ATTACHMENT_PDF, AttributeType.ONLINE_IMAGE, AttributeType.FILE_ONLINE)
        // The attachments header is shown whenever at least one PDF, online image or online file
        // attribute exists.
        if (attachmentAttrs.isNotEmpty()) {
            items.add(W.detailHeaderSeparatorWidget())
            items.add(W.detailHeaderWidget(R.string.detail_header_attachments))
        }

        // A blank or missing text falls back to the numbered attachment string with a 1-based
        // index: the third attachment gets 3.
        attachmentAttrs.forEachIndexed { index, it ->

            val title = it.text.notBlank() ?: appContext.getString(R.string.attachment_number_INT_ARG, index + 1)

            // Non-PDF attachments open through AttachmentClick, which gets the whole attachment
            // list; PDFs go through AttachmentWebClick with the web icon.
            if (it.type != AttributeType.ATTACHMENT_PDF.value) {
                items.add(W.detailButtonWidget(title, "assets://spoon", tint = sectionColor, onClick = AttachmentClick(it, attachmentAttrs, items, this, item, captionImageUrl, poiItems))
                )
            } else {
                items.add(W.detailButtonWidget(title, "assets://web", tint = sectionColor, onClick = AttachmentWebClick(it))
                )
            }
        }

        // The contact header comes after the attachments; the buttons follow it from both contact
        // attributes and item.contacts.
        if (showContactHeader) {
            //CONTACTS...
            items.add(W.separatorWidget())
            items.add(W.detailHeaderWidget(appContext.getString(R.string.contact_information)))
        }

        // Bundles icon, click handler and accessibility texts for one contact button, so both
        // contact loops share the same button-building code.
        class ContactButton(val iconUrl: String, val click: View.OnClickListener, val accessContentDescription: String, val accessClickTextRes: Int)

        // No contact button is built while the fragment has no activity, nor for a blank value.
        contactAttrs.forEach { attr ->
            if (activity == null) return@forEach
            val attrValue = attr.value
            if (attrValue.isNullOrBlank()) return@forEach

            /**
             * Text that adds something is spoken first: text "Reception" with a phone value gives
             * "Reception. " followed by the phone sentence; text equal to the value adds nothing.
             */
            val accessExplanation = (if (attr.text.isNullOrBlank() || attr.text == attr.value) "" else "${attr.text}. ")

            /**
             * Each of the four contact attribute types has its own icon, click handler and
             * accessibility strings; any other type throws UnsupportedOperationException.
             */
            val config = when (attr.type) {
                AttributeType.CONTACT_PHONE.value -> ContactButton("assets://phone", PhoneClick(attr, items, this@DetailFragment, item, captionImageUrl, poiItems), "${accessExplanation}${getString(R.string.access_phone_text, attrValue.spaceAfterChar())}", R.string.access_phone_click)
                AttributeType.CONTACT_EMAIL.value -> ContactButton("assets://email", EmailClick(attr, items, this@DetailFragment, item, captionImageUrl, poiItems), "${accessExplanation}${getString(R.string.access_email_text, attrValue)}", R.string.access_email_click)
                AttributeType.CONTACT_WEB.value -> ContactButton("assets://spoon", WwwClick(attr, items, this@DetailFragment, item, captionImageUrl, poiItems), "${accessExplanation}${getString(R.string.access_www_text, attrValue)}", R.string.access_www_click)
                AttributeType.CONTACT_DATOVA_SCHRANKA.value -> ContactButton("assets://email", DatovaClick(attr, items, this@DetailFragment, item, captionImageUrl, poiItems), "${accessExplanation}${getString(R.string.access_datova_zprava_text, attrValue.spaceAfterChar())}", R.string.access_datova_zprava_click)
                else -> throw UnsupportedOperationException()
            }

            items.add(W.basicButtonWidget().apply {
                textColor = EtColorRes(R.color.gray_darker)
                // The visible label is the attribute text, or the value when the text is blank;
                // the value is known non-blank from the check above.
                title = if (attr.text.isNullOrBlank()) attr.value!! else attr.text!!
                tintColor = sectionColor
                iconUrl = config.iconUrl
                setOnClickListener(config.click)
                accessibilityContentDescription = config.accessContentDescription
                accessibilityClickText = getString(config.accessClickTextRes)
            })


        }

        // Same pattern for the item's own contacts, keyed by a numeric type.
        item.contacts.forEach { contact ->
            if (activity == null) return@forEach
            val contactValue = contact.value
            if (contactValue.isNullOrBlank()) return@forEach

            val accessExplanation = (if (contact.title.isNullOrBlank() || contact.title == contact.value) "" else "${contact.title}. ")

            //contact types: 1 phone, 2 e-mail, 3 web
            val config = when (contact.type) {
                // Types 1, 2 and 3 map to phone, e-mail and web; any other number throws
                // UnsupportedOperationException.
                1 -> ContactButton("assets://phone", ContactPhoneClick(contact, items, this@DetailFragment, item, captionImageUrl, poiItems), "${accessExplanation}${getString(R.string.access_phone_text, contactValue.spaceAfterChar())}", R.string.access_phone_click)
                2 -> ContactButton("assets://email", ContactEmailClick(contact, items, this@DetailFragment, item, captionImageUrl, poiItems), "${accessExplanation}${getString(R.string.access_email_text, contactValue)}", R.string.access_email_click)
                3 -> ContactButton("assets://spoon", ContactWwwClick(contact, items, this@DetailFragment, item, captionImageUrl, poiItems), "${accessExplanation}${getString(R.string.access_www_text, contactValue)}", R.string.access_www_click)
                else -> throw UnsupportedOperationException()
            }

            W.basicButtonWidget().apply {
                textColor = EtColorRes(R.color.gray_darker)
                title = if (contact.title.isNullOrBlank()) contact.value!! else contact.title!!
                tintColor = sectionColor
                iconUrl = config.iconUrl
                setOnClickListener(config.click)
                accessibilityContentDescription = config.accessContentDescription
                accessibilityClickText = getString(config.accessClickTextRes)
                // Added inside apply, unlike the attribute loop above; the resulting order is the
                // same.
                items.add(this)
            }
        }

        //BUSINESS CARDS --------------------------------------------------------------------------
        item.extractAttrs(AttributeType.BUSINESS_CARD).takeIf { it.isNotEmpty() }?.let { cards ->
            items.add(W.detailHeaderSeparatorWidget())
            items.add(W.detailHeaderWidget(R.string.detail_header_contacts))

            // Cards are sorted with BusinessCardOrder and numbered by their sorted position; a
            // card whose widget comes back null is skipped.
            cards.sortedWith(BusinessCardOrder()).forEachIndexed { index, card ->
                card.value?.let { value ->
                    W.businessCardWidget(value, id = index.toLong())?.let { widget -> items.add(widget) }
                }
            }
        }

        //USER COMMENTS
        item.extractAttrs(AttributeType.DEFECT_COMMENT).takeIf { it.isNotEmpty() }?.let { attribs ->
            items.add(W.detailHeaderSeparatorWidget())
            // A comment is shown only when both its value and its text are present.
            items.add(W.detailHeaderWidget(appContext.getString(R.string.comments)))

            attribs.forEach {
                val template = it.value
                val report = it.text

                if (template != null && report != null) {
                    items.add(W.detailCommentWidget(template, report))
                }
            }
        }

        //RATINGS
        item.extractAttrs(AttributeType.RATING).takeIf { it.isNotEmpty() }?.let {
            // Ratings need both a RATING attribute and an ET_GUID_STRING attribute. Each guid
            // attribute with a value gets its own header, rating widget, rate button, comments
            // header and commentary list.
            item.extractAttrs(AttributeType.ET_GUID_STRING).takeIf { it.isNotEmpty() }?.let { attributes ->
                items.add(W.detailHeaderSeparatorWidget())

                attributes.forEach { attr: Attribute ->
                    attr.value?.let { guidString ->

                        //TITLE
                        items.add(W.detailHeaderWidget(appContext.getString(R.string.rating)).also { it.paddingBottomPx = 0.getDp() })

                        //RATING
                        val ratingWidget = W.ratingWidget(guidString)
                        items.add(ratingWidget)

                        //COMMENTS
                        val commentaryWidget = RatingCommentaryWidget().apply {
                            // The commentary widget is created before the rate button so RateClick
                            // can hold it, but it is added after the comments header.
                            guid = attr.value
                        }

                        //ButtonCTA
                        items.add(RoundedButtonWidget().apply {
                            fillColor = this@DetailFragment.context?.getETColor(R.color.colorPrimary)
                            textColorRes = R.color.white
                            heightPx = 50.getDp()
                            widthPx = ViewGroup.LayoutParams.MATCH_PARENT
                            roundRadiusPx = 30f.getDp()
                            paddingBottomPx = 24.getDp()
                            text = appContext.getString(R.string.rate)
                            setOnClickListener(RateClick(ratingWidget, commentaryWidget, attr, items, this@DetailFragment, item, captionImageUrl, poiItems))
                        })

                        //COMMENTS TITLE
                        items.add(W.detailHeaderWidget(appContext.getString(R.string.comments)).also { it.paddingBottomPx = 0.getDp() })

                        items.add(commentaryWidget)
                    }
                }
            }
        }

        //PAYMENTS
        val qrAttrs = item.extractAttrs(AttributeType.QR_CODE)
        val smsAttrs = item.extractAttrs(AttributeType.SMS_PAYMENT)
        // The payments header appears when there is at least one QR or SMS payment attribute.
        if (smsAttrs.isNotEmpty() || qrAttrs.isNotEmpty()) {
            items.add(W.detailHeaderWidget("Platby").apply { paddingBottomPx = 0.getDp() })
        }

        qrAttrs.forEach { attr ->
            items.add(W.basicButtonWidget().apply {
                iconUrl = "assets://penize"
                tintColor = sectionColor
                // QR payment buttons use the attribute text as their title, with a fixed label as
                // fallback.
                title = attr.text ?: "QR platba"
                textColor = EtColorRes(R.color.gray_darker)
                accessibilityClickText = getString(R.string.access_qr_pay)
                setOnClickListener(QrClick(attr, items, this@DetailFragment, item, captionImageUrl, poiItems))
            })
        }

        smsAttrs.forEach { attr ->
            val info: SMSInfo? = TypeConvertors().smsFromJson(attr.value)
            if (info != null) {
                items.add(W.basicButtonWidget().apply {
                    iconUrl = "assets://penize"
                    tintColor = sectionColor
                    title = attr.text ?: "DMS platba"
                    textColor = EtColorRes(R.color.gray_darker)

                    accessibilityClickText = getString(R.string.access_qr_pay)

                    setOnClickListener(SmsClick(info, attr, items, this@DetailFragment, item, captionImageUrl, poiItems))
                })
            }
        }

        //FINISH
        w.adapter?.updateData(items)
        // Runs after the adapter has the new list. The item is marked as opened only when
        // IconStateType.openable accepts its icon URL.
        w.hideLoading()
        if (IconStateType.openable(item.iconUrl)) {
            CityguidePrefs.itemOpened(item.guid)
        }
    }

    /**
     * An item in the arguments is used directly. Otherwise the guid is sent to the view model and
     * the eager item is awaited.
     */
    override fun showData() {

        (arguments?.getSerializable(ITEM_FULL) as? ItemFull)?.let { item ->

            if (item.guid == -1L) { //item without guid is shown as passed
                // An item with guid -1 is rendered as passed, with no view model lookup and no
                // POIs.
                logic(item)
            } else {
                viewModel.itemGuid.postValue(item.guid)

                // POIS holds comma-separated guids: " 12, 15" becomes ["12", "15"]. Only the first
                // POIS attribute is read.
                val poisGuids = item.extractAttrs(AttributeType.POIS).firstOrNull()?.value?.split(',')?.map { it.trim() }
                if (!poisGuids.isNullOrEmpty()) {
                    viewModel.itemPoisGuids.postValue(poisGuids)
                    // logic runs on every emission of itemPois, each time rebuilding the list with
                    // the latest POIs.
                    viewModel.itemPois.observe(this, Observer {
                        logic(item, it)
                    })
                } else {
                    logic(item)
                }
            }

        } ?: kotlin.run {
            // getLong returns 0 for a missing key, so this branch is skipped only when there are
            // no arguments at all.
            arguments?.getLong(ITEM_GUID)?.let {
                viewModel.itemGuid.postValue(it)
                viewModel.itemEager.observe(this, EagerObserver(this))
            } ?: kotlin.run {

                // With no arguments there is nothing to show, so the user sees a toast and the
                // screen is popped.
                Toast.makeText(appContext, appContext.getString(R.string.unavailable_content), Toast.LENGTH_SHORT).show()
                activity?.onBackPressed()
            }

        }
    }

    /**
     * Opens the section map with only this item.
     */
    fun showMap(title: String, item: ItemFull) {
        navigator?.navigateToSectionMapFragment(arrayListOf(item), title = title, color = sectionColor)
    }

    /**
     * Opens the section map with the GPX track and any POIs; null POIs become an empty list.
     */
    fun showMap(title: String, path: String, pois: ArrayList<ItemFull>?) {
        navigator?.navigateToSectionMapFragment(pois ?: arrayListOf(), title = title, color = sectionColor, gpxPath = path)
    }

    /**
     * Filled in the section color with white text and a thin gray stroke; the 23dp radius is half
     * of the 46dp height, which gives fully rounded ends.
     */
    private fun getRoundedCTA(textCTA: String, onClick: View.OnClickListener, accessibilityText: String = ""): RoundedButtonWidget {
        return RoundedButtonWidget().apply {
            accessibilityClickText = accessibilityText
            this.setOnClickListener(onClick)
            text = textCTA
            heightPx = 46.getDp()
            roundRadiusPx = 23f.getDp()
            widthPx = ViewGroup.LayoutParams.MATCH_PARENT
            strokeWidthPx = 1.getDp()
            fillColor = sectionColor
            textColorRes = R.color.white
            strokeColorRes = R.color.gray
            typeface = Typeface.NORMAL
        }
    }

    /**
     * Argument keys shared by newInstance and every method that reads the bundle.
     */
    companion object {

        const val FROM_MAP = "FROM_MAP"
        const val ITEM_FULL = "ITEM_FULL"
        const val ITEM_GUID = "ITEM_GUID"
        const val SHARABLE = "SHARABLE"
        const val SECTION_COLOR = "SECTION_COLOR"

        /**
         * Logs an error when neither an item nor a guid is given, but still returns a fragment.
         */
        fun newInstance(item: ItemFull? = null, itemGuid: Long? = null, sectionColor: Int = etColor(R.color.defaultSectionColor), sharable: Boolean? = null, fromMap: Boolean = false): DetailFragment {
            return DetailFragment().also {

                if (item == null && itemGuid == null) {
                    Timber.e("Inicializujes Detail bez vstupnich dat")
                }


                it.arguments = Bundle().apply {
                    item?.let {
                        putSerializable(ITEM_FULL, it)
                        // itemGuid is written after the item's guid, so an explicit itemGuid wins
                        // for ITEM_GUID; FROM_MAP and SECTION_COLOR are always stored.
                        putLong(ITEM_GUID, item.guid)
                    }
                    itemGuid?.let { putLong(ITEM_GUID, it) }
                    sharable?.let { putBoolean(SHARABLE, it) }
                    putBoolean(FROM_MAP, fromMap)
                    putInt(SECTION_COLOR, sectionColor)
                }
            }
        }
    }
}
