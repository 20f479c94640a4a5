/*
 * Builds and runs a form for creating or editing an MPItem, made of dynamic widgets that
 * basicConf's available params switch on or off. onCreate loads the item, category config,
 * coordinates and picked files from arguments or saved state into fields. showData then rebuilds
 * the whole widget list from those fields, and every later change (a picked image, a removed file,
 * a fetched address) updates the fields and either calls showData again or refreshes a single
 * widget. Location comes from a permission check, a one-shot LocationLiveData and a
 * reverse-geocoding service whose answer arrives through AddressResultReceiver. The floating
 * button calls sendData, which reads the widgets back, builds a new MPItem and sends it through
 * MPItemsRepository as a create when the id is null and as an edit otherwise.
 */
package cz.jalmevel.cityguide.fragment

import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.Geocoder
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver
import android.text.InputType
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.annotation.ColorRes
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.FragmentActivity
import com.google.android.material.floatingactionbutton.FloatingActionButton
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.constant.ItemType
import cz.jalmevel.cityguide.livedata.LocationLiveData
import cz.jalmevel.cityguide.model.BasicConf
import cz.jalmevel.cityguide.model.FilterConf
import cz.jalmevel.cityguide.model.Location
import cz.jalmevel.cityguide.model.MPItem
import cz.jalmevel.cityguide.model.MPItemResponse
import cz.jalmevel.cityguide.model.MPParamsType
import cz.jalmevel.cityguide.model.MpContact
import cz.jalmevel.cityguide.model.MpFile
import cz.jalmevel.cityguide.model.MpParent
import cz.jalmevel.cityguide.repository.MPItemsRepository
import cz.jalmevel.cityguide.utils.FirebaseAuthUtils
import cz.jalmevel.cityguide.widget.FileWidget
import cz.jalmevel.cityguide.widget.ImagePickWidget2
import cz.jalmevel.cityguide.widget.SwitchWidget
import cz.jalmevel.et_kutils.DisplayUtils
import cz.jalmevel.et_kutils.EternalPickerHelper
import cz.jalmevel.et_kutils.FetchAddressIntentService
import cz.jalmevel.et_kutils.IntentUtils
import cz.jalmevel.et_kutils.ValidatorUtil
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.lets
import cz.jalmevel.et_kutils.network.vo.observeOnceWhenFinished
import cz.jalmevel.et_kutils.observeOnce
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.widgets.EditTextWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.IEditTextDelegate
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget.DynamicViewHolder
import cz.jalmevel.et_kutils.widgetBase.widgets.SpaceWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextPickerWidget
import java.io.File
import org.jetbrains.anko.selector
import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions
import timber.log.Timber

/**
 * Fragment holding the form; it takes EasyPermissions callbacks for location, camera and storage,
 * and acts as ILocationPickerFragment so the child location picker can report coordinates and a
 * back action to it.
 */
class MpItemCreateFragment: BaseDynamicWidgetFragmentV2(), EasyPermissions.PermissionCallbacks,
    ILocationPickerFragment  {

    /**
     * Created in onCreate before super.onCreate; onActivityCreated, onSaveInstanceState and
     * onActivityResult all use it, so none of them may run before onCreate.
     */
    lateinit var pickerHelper: EternalPickerHelper

    /**
     * Decides which widgets getWidgets adds and which of them are required; when it is null, no
     * params are available and the form holds only the bottom spacer.
     */
    var basicConf: BasicConf? = null

    var sectionSlug: String? = null

    /**
     * An empty MPItem (id null) means create mode; an item passed in the arguments replaces it,
     * and its id then routes sendData to editItem.
     */
    var item: MPItem = MPItem()
    var itemType : ItemType? = null

    /**
     * Location shown in the KEY_WHERE widget and sent when the WHERE param is available; a null
     * lat makes showData ask for the device location.
     */
    var address: String? = null
    var lat: Double? = null
    var lon: Double? = null

    var sectionCategories: HashMap<String, String>? = null
    var filterConf: FilterConf? = null

    /**
     * Made non-null in onCreate and then used as a live store as well as a restore source: text
     * delegates write each edit into it under the widget key, so a later showData rebuild keeps
     * typed text.
     */
    var savedInstanceState: Bundle? = null

    /**
     * Local paths of newly picked images, listed after the item's remaining uploaded images when
     * picker widgets are indexed.
     */
    var imagePickerPaths: ArrayList<String> = ArrayList()
    /**
     * URLs of uploaded images and attachments the user removed; these entries are skipped when
     * widgets are built and when attachments are sent.
     */
    var removedImageUrls : HashSet<String> = HashSet()
    var removedPdfUrls : HashSet<String> = HashSet()
    /**
     * Content URIs of newly picked attachment files, listed after the remaining uploaded
     * attachments.
     */
    var filesPickerPaths: ArrayList<Uri> = ArrayList()
    /**
     * Widget index of the image or file slot clicked last, so a result arriving later can be
     * placed in that slot; both are saved with the instance state.
     */
    var pickedKey : Int? = null
    var filePickedKey : Int? = null

    /**
     * When false, widgets are read-only, no empty picker slots are added, and addFab adds no send
     * button.
     */
    var editMode: Boolean = true

    var fab: FloatingActionButton? = null

    /**
     * Created lazily so the Handler binds to the thread of first use; address results are
     * delivered on that thread's looper.
     */
    private val resultReceiver: AddressResultReceiver by lazy { AddressResultReceiver(Handler()) }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {

    }

    /**
     * Stores the chosen categories, shows their names in the KEY_FILTER_CAT widget and re-checks
     * the send button, because a required categories field may just have become filled.
     */
    fun categoriesChosen(filterConf: FilterConf) {
        this.filterConf = filterConf
        val widget = w.adapter?.model?.firstOrNull { it.idString == KEY_FILTER_CAT } as? EditTextWidget
        widget?.textValue = getTextFromFilterConf(filterConf)
        widget?.let { w.adapter?.updateWidget(it) }
        updateSendButton()
    }

    /**
     * Joins the names of checked main categories and checked subcategories in list order, each
     * main before its own subs; for example, main "A" checked, sub "B" unchecked and sub "C"
     * checked gives "A, C", and nothing checked gives an empty string.
     */
    fun getTextFromFilterConf(filterConf: FilterConf): String {
        var text = ""
        filterConf.categories?.forEach { category ->
            if (category?.main?.checked == true) {
                if (text != "") text += ", "
                text += category.main?.name
            }
            category?.subCategories?.forEach { subCategory ->
                if (subCategory?.checked == true) {
                    if (text != "") text += ", "
                    text += subCategory.name
                }
            }
        }
        return text
    }



    /**
     * Restores or derives all form state before super.onCreate runs, preferring the saved bundle
     * and falling back to arguments and the item.
     */
    override fun onCreate(bundle: Bundle?) {
        // Replacing a null bundle with an empty one lets the text widgets write their values into
        // savedInstanceState on first creation as well.
        savedInstanceState = bundle ?: Bundle()

        arguments?.getParcelable<MPItem>(MP_ITEM)?.let {
            item = it
        }

        // A saved FILTER_CONF keeps the user's ticks across recreation, so the arguments copy is
        // read only when none was saved.
        filterConf = (bundle?.getParcelable(FILTER_CONF)) as FilterConf?

        basicConf = ((arguments?.getParcelable(BASIC_CONF)) as BasicConf?)

        // The argument config starts with every tick cleared, so only the ticks set from the item
        // below are checked.
        if (filterConf == null)
            filterConf = (arguments?.getParcelable(FILTER_CONF) as? FilterConf)?.apply {
                categories?.forEach { category ->
                    category.main?.checked = false
                    category.subCategories?.forEach {
                        it.checked = false
                    }
                }
            }

        // Ticks every main or sub category whose id the item already has, so an edited item opens
        // with its current categories selected; restored ticks are kept as they are.
        if (bundle?.containsKey(FILTER_CONF) != true) filterConf?.categories?.forEach { category ->
            if (item.categories?.contains(category.main?.id)
                    ?: false) {
                category.main?.checked = true
            }
            category.subCategories?.forEach { cat ->
                if(item.categories?.contains(cat?.id)
                        ?: false) {
                    cat?.checked = true
                }
            }
        }

        // Section slug, present only when the create-mode newInstance is used; sendData reads it
        // again from the arguments.
        sectionSlug = arguments?.getString(BUNDLE_SECTION_SLUG)

        // Map read from the arguments; no other code here reads it.
        sectionCategories = arguments?.getSerializable(BUNDLE_SECTION_CATEGORIES) as? HashMap<String, String>


        // Read from the always non-null savedInstanceState, so on first creation both lists start
        // empty.
        imagePickerPaths = savedInstanceState?.getSerializable(KEY_IMAGE_PICKER_PATHS) as? ArrayList<String> ?: ArrayList()
        filesPickerPaths = savedInstanceState?.getSerializable(KEY_FILES_PATHS) as? ArrayList<Uri> ?: ArrayList()
        // Bundle.getInt yields 0 when the key is missing, so with a saved bundle these become 0
        // instead of null.
        pickedKey = bundle?.getInt(KEY_PICKED_IMAGE)
        filePickedKey = bundle?.getInt(KEY_PICKED_FILE)
        // containsKey is checked first because getDouble returns 0.0 for a missing key, which
        // could not be told apart from a real coordinate; without a saved value the item's
        // location is used, or null for a new item.
        lat = if (savedInstanceState != null && savedInstanceState!!.containsKey(KEY_LAT)) savedInstanceState!!.getDouble(
                KEY_LAT
        ) else item.location?.latitude
        lon = if (savedInstanceState != null && savedInstanceState!!.containsKey(KEY_LON)) savedInstanceState!!.getDouble(
                KEY_LON
        ) else item.location?.longitude
        // A saved address (which may be a geocoded name or the "lat , lon" fallback) wins over the
        // item's stored place.
        address = savedInstanceState?.getString(KEY_ADDRESS) ?: item.location?.place

        // Gallery and camera results from this helper go to ItemImagePickerCallback; the helper's
        // own state is saved and loaded in onSaveInstanceState and onActivityCreated.
        pickerHelper =
            EternalPickerHelper(
                this,
                ItemImagePickerCallback(this)
        )
        super.onCreate(bundle)
    }

    /**
     * Shows the toolbar in the section colour with the section title and a back arrow, and hides
     * the bottom navigation while the form is open.
     */
    override fun prepareNavigation(activity: FragmentActivity) {
        super.prepareNavigation(activity)
        (activity as? MainActivity)?.showToolbar(color = sectionColor, title = arguments?.getString(SECTION_TITLE) ?: "", back = true)
        (activity as? MainActivity)?.handleBottomNavigation(false)
    }

    /**
     * When a child such as the location picker is on the child back stack, it is popped and false
     * is returned; with an empty child stack true is returned.
     */
    override fun onBackPressed(): Boolean {
        if (childFragmentManager.backStackEntryCount >= 1) {
            childFragmentManager.popBackStack()
            return false
        }
        return true
    }

    /**
     * Reads every field from the current widgets rather than from the fields, so the values match
     * what is on screen at the moment the button is pressed.
     */
    fun sendData() {
        val name = (w.adapter?.model?.firstOrNull { it.idString == KEY_NAME } as? EditTextWidget)?.textValue
        val description = (w.adapter?.model?.firstOrNull { it.idString == KEY_DESCRIPTION } as? EditTextWidget)?.textValue
        val contactName = (w.adapter?.model?.firstOrNull { it.idString == KEY_CONTACT_NAME } as? EditTextWidget)?.textValue
        val contactPhonenumber = (w.adapter?.model?.firstOrNull { it.idString == KEY_CONTACT_PHONE_NUMBER } as? EditTextWidget)?.textValue
        val contactEmail = (w.adapter?.model?.firstOrNull { it.idString == KEY_CONTACT_EMAIL } as? EditTextWidget)?.textValue
        val price = (w.adapter?.model?.firstOrNull { it.idString == KEY_PRICE } as? EditTextWidget)?.textValue

        // Image list sent to the server: new images inline as base64, kept images by id and url
        // with no content.
        val files = ArrayList<MpFile>()

        // Picker keys look like KEY_IMAGE_PICKER_PATHS_0, _1 and so on; a widget with a local path
        // has its whole file read into memory and encoded.
        w.adapter?.model?.filter { it.idString.startsWith(KEY_IMAGE_PICKER_PATHS) }?.forEach {
            (it as? ImagePickWidget2)?.imagePath?.let {
                var file = File(it)
                var base64: String = convertToBase64(file)
                files.add(MpFile(base64, null, file.name, null, null))
            } ?: run {
                //Edit mode, keep the already uploaded image by its url
                val url = (it as? ImagePickWidget2)?.imageUrl

                // Only URLs still present in item.images are kept; a slot whose url matches no
                // image adds nothing.
                val existingFile = item.images?.firstOrNull { file -> file.url == url }

                existingFile?.let {
                    files.add(MpFile(null,
                        it.id,
                        it.name,
                        null,
                        url))
                }
            }
        }

        // Picked attachments are sent inline as base64, kept ones by their id and url
        val attachments = ArrayList<MpFile>()
        // Uploaded attachments the user did not remove are sent by id, name and url only.
        item.attachments?.filter { !removedPdfUrls.contains(it.url) }?.forEach {
            attachments.add(MpFile(null, it.id, it.name, null, it.url))
        }
        filesPickerPaths.forEach { uri ->
            val bytes = requireContext().contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return@forEach
            // The file name is the part of the last path segment after its last slash, or null
            // when the URI has no path.
            attachments.add(MpFile(Base64.encodeToString(bytes, Base64.NO_WRAP), null, uri.lastPathSegment?.substringAfterLast('/'), null, null))
        }

        val newItem = MPItem().also {
            it.id = item.id
            // In edit mode the arguments carry no slug, so the parent slug sent is an empty
            // string.
            it.parent = MpParent(null, arguments?.getString(BUNDLE_SECTION_SLUG) ?: "")
            it.title = name
            it.text = description ?: ""
            //Location must be send only when needed
            if (basicConf?.availableParams?.contains(MPParamsType.WHERE) == true) {
                it.location = Location(lat, lon, address)
            }
            //Categories must be send only when needed
            filterConf?.categories?.let { filterCategories ->
                val categories = ArrayList<String>()
                filterCategories.forEach { category ->
                    if (category?.main?.checked == true)
                        category.main?.id?.let { categories.add(it) }
                    category?.subCategories?.forEach { cat ->
                        if (cat?.checked == true)
                            cat.id?.let { categories.add(it) }
                    }
                }
                // The sent list follows checkbox state, so unticking every category sends an empty
                // list, while a null filterConf leaves categories unset.
                it.categories = categories
            }
            // Only a dot decimal parses: "12.5" becomes 12.5, while "12,5" or an empty field
            // becomes null.
            it.price = price?.toDoubleOrNull()
            it.images = files
            it.attachments = attachments
            //Contact data must be send only when needed
            if (contactEmail?.isNotBlank() == true) {
                // One contact is sent, built from the email, name and phone; the phone list holds
                // the raw text even when it is empty.
                it.contacts =
                        listOf(
                            MpContact(null,
                                listOf(contactEmail),
                                null,
                                null,
                                contactName,
                                contactPhonenumber?.run { listOf(contactPhonenumber) },
                                null,
                                null
                            )
                        )
            }
        }

        // The loading state is shown before the request; SendDataResponseHandler receives the
        // result through the created or updated observer, once the response finishes, for the
        // view's lifetime.
        w.showLoading()
        val callback = SendDataResponseHandler(this)

            // A null id means the item is new, so createItem is used; any other id edits the
            // existing item.
            if (newItem.id == null) {
                MPItemsRepository.createItem(newItem)?.observeOnceWhenFinished(viewLifecycleOwner,
                    SendDataCreatedObserver<MPItemResponse>(callback)
                )
            } else {
                MPItemsRepository.editItem(newItem)?.observeOnceWhenFinished(viewLifecycleOwner,
                    SendDataUpdatedObserver<MPItemResponse>(callback)
                )
            }
    }

    /**
     * Reads the whole file into memory and encodes it as one base64 line with no line breaks.
     */
    fun convertToBase64(attachment: File): String {
        val bytes: ByteArray = attachment.readBytes()
        return Base64.encodeToString(bytes, Base64.NO_WRAP)
    }


    /**
     * Rebuilds the entire widget list from the fields; removals and picks call it again, which is
     * why typed text must live in savedInstanceState.
     */
    override fun showData() {
        // The location lookup starts only when no coordinate is known yet from the saved state or
        // the item.
        if (lat == null) handleLocation()
        val model = MyDynamicWidgetListModel().apply {
            addAll(getWidgets())
        }
        w.adapter?.updateData(model)
        updateSendButton()
    }

    /**
     * Request code 1003 ties the permission request to this method, so EasyPermissions calls it
     * again after the user grants location.
     */
    @AfterPermissionGranted(1003)
    fun handleLocation() {
        val perms = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        if (EasyPermissions.hasPermissions(requireActivity(), *perms)) {
            locationLiveData()
        } else {
            EasyPermissions.requestPermissions(
                this,
                appContext.getString(cz.jalmevel.et_kutils.R.string.perms_req_location_kutils),
                1003,
                *perms)
        }
    }

    /**
     * Observes one location update; the second value of the pair is the Location, and a null value
     * is ignored later.
     */
    fun locationLiveData() {
        observeOnce(LocationLiveData(requireActivity())) {
            handleReceivedLocation(it?.second)
        }
    }

    /**
     * Stores the coordinates and asks for a readable address; the KEY_WHERE widget changes only
     * when the address result arrives.
     */
    fun handleReceivedLocation(loc: android.location.Location?) {
        loc?.let {
            this.lat = loc.latitude
            this.lon = loc.longitude
            getPlaceName()
        }
    }

    /**
     * Reverse geocoding is skipped when no Geocoder backend exists on the device, leaving the
     * address as it was.
     */
    private fun getPlaceName() {
        if (lat == null || lon == null) return

        if (Geocoder.isPresent()) startIntentService(lat!!, lon!!)
    }

    /**
     * If a dialog with the same tag is already shown, the function returns before the transaction
     * is used, so double taps do not stack dialogs; show(transaction, tag) commits the transaction
     * itself.
     */
    fun showCategoryDialogPicker() {
        if (filterConf == null) return
        childFragmentManager.beginTransaction().apply {
            (childFragmentManager.findFragmentByTag("dialog_category"))?.let {
                return
            }
            MpCategoryPickerDialog.newInstance(filterConf!!)
                .show(this, "dialog_category")
        }
    }

    /**
     * Widget order is title, description, categories, price, where, gallery, files, contacts, then
     * a spacer; each group depends on its param in basicConf and, when marked, on isParamRequired.
     */
    fun getWidgets(): List<MyDynamicWidget<DynamicViewHolder>> {
        val widgets = ArrayList<MyDynamicWidget<DynamicViewHolder>>()

        if(basicConf?.availableParams?.contains(MPParamsType.TITLE) == true) {
                widgets.add(
                    getEditTextWidget(
                        KEY_NAME,
                        "Název",
                        item.title,
                        basicConf?.isParamRequired(MPParamsType.TITLE) == true
                    )
                )
        }

        if(basicConf?.availableParams?.contains(MPParamsType.DESCRIPTION) == true) {
            widgets.add(
                getEditTextWidget(
                    KEY_DESCRIPTION,
                    "Popis",
                    item.text ?: item.textHtml,
                    basicConf?.isParamRequired(MPParamsType.DESCRIPTION) == true))
        }

        if(basicConf?.availableParams?.contains(MPParamsType.CATEGORIES) == true) {
            if (filterConf != null) {
                widgets.add(
                    getFilterCatWidget(
                        KEY_FILTER_CAT,
                        required = basicConf?.isParamRequired(MPParamsType.CATEGORIES) == true
                    )
                )

                // Price is nested, so it appears only when the categories param is available and
                // filterConf is not null.
                if(basicConf?.availableParams?.contains(MPParamsType.PRICE) == true) {
                    widgets.add(
                        (getEditTextWidget(KEY_PRICE,
                            "Cena v Kč",
                            item.price?.toString(),
                            basicConf?.isParamRequired(MPParamsType.PRICE) == true) as EditTextWidget).apply {
                            setInputTypeEditText(InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
                        }
                    )
                }
            }
        }

        if(basicConf?.availableParams?.contains(MPParamsType.WHERE) == true) {
            // In read-only mode an item without both coordinates gets no where, gallery or file
            // widgets.
            if (!editMode && (item.location?.latitude == null || item.location?.longitude == null)) {

            } else {
                widgets.add(
                    getWhereWidget(
                        KEY_WHERE,
                        required = basicConf?.isParamRequired(MPParamsType.WHERE) == true
                    )
                )
            }
        }


        if(basicConf?.availableParams?.contains(MPParamsType.GALLERY) == true) {
            if (!editMode && (item.location?.latitude == null || item.location?.longitude == null)) {

            } else {
                widgets.addAll(getPickerWidgets())
            }
        }

        if(basicConf?.availableParams?.contains(MPParamsType.GPX_FILE) == true) {
            if (!editMode && (item.location?.latitude == null || item.location?.longitude == null)) {

            } else {
                widgets.addAll(getFileWidgets())
            }
        }

        if(basicConf?.availableParams?.contains(MPParamsType.CONTACTS) == true) {
            // Contacts are shown while editing, or when the item already has contacts; the
            // signed-in user's name and email fill the fields when the item has none.
            if (editMode || !item.contacts.isNullOrEmpty()) {
                val name = item.contacts?.firstOrNull()?.name
                    ?: FirebaseAuthUtils.getName()
                widgets.add(
                    getEditTextWidget(KEY_CONTACT_NAME,
                    "Jméno zadavatele",
                    name,
                    true))
                // Only the first phone and first email of the first contact are shown.
                val phonenumber = item.contacts?.firstOrNull()?.phones?.firstOrNull()
                widgets.add(getEditTextWidget(KEY_CONTACT_PHONE_NUMBER,
                    "Telefoní číslo",
                    phonenumber))

                val email = item.contacts?.firstOrNull()?.emails?.firstOrNull()
                    ?: FirebaseAuthUtils.getEmail()
                widgets.add(getEmailWidget(KEY_CONTACT_EMAIL, email, basicConf?.isParamRequired(MPParamsType.CONTACTS) == true))
            }
        }

        // An 80 dp spacer at the bottom so the floating send button does not cover the last field.
        widgets.add(SpaceWidget().apply {
            heightPx = getDp(80)
        })
        return widgets
    }

    /**
     * Text restored from savedInstanceState wins over the item's value; the validator and the send
     * button both use ValidatorUtil.isEmailValid, with null treated as an empty string.
     */
    fun getEmailWidget(key: String, textFromItem: String?, required: Boolean = false): MyDynamicWidget<DynamicViewHolder> {
        return EditTextWidget(key).apply {
            hint = appContext.getString(cz.jalmevel.et_kutils.R.string.email_sender_kutils)
            isEditable = editMode
            textValue = savedInstanceState?.getString(key) ?: textFromItem
            this.required = required
            paddingBottomPx = getDp(0)

            // Each edit is stored under the widget key so a showData rebuild keeps it, and the
            // send button state follows the new text.
            textChangedDelegate = object : IEditTextDelegate {
                override fun afterTextChanged(textNew: String, valid: Boolean) {
                    savedInstanceState?.putString(key, textNew)
                    updateSendButton()
                }

            }
            validator = { ValidatorUtil.isEmailValid(it ?: "") }
            setInputTypeEditText(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
            setImeOptionsEditText(EditorInfo.IME_ACTION_NEXT)
        }
    }

    /**
     * Indices run over the remaining uploaded attachments, then picked URIs, then one empty slot
     * in edit mode; for example, 3 attachments with 1 removed and 1 picked give _0 and _1 for
     * uploaded files, _2 for the picked file and _3 for the empty slot.
     */
    fun getFileWidgets(): List<MyDynamicWidget<DynamicViewHolder>> {
        val widgets = ArrayList<MyDynamicWidget<DynamicViewHolder>>()
        var index = 0
        item.attachments?.forEach {
            val uri = Uri.parse(it.url)
            if (removedPdfUrls.contains(it.url)) return@forEach
            // Uploaded attachments without a name are shown under a default file name.
            widgets.add(getFileWidget("${KEY_FILES_PATHS}_$index", index, uri, it.name ?: "priloha.pdf"))
            index++
        }

        filesPickerPaths.forEach {
            widgets.add(getFileWidget("${KEY_FILES_PATHS}_$index", index, it))
            index++
        }

        if (editMode) {
            widgets.add(getFileWidget("${KEY_FILES_PATHS}_$index", index))
        }

        return widgets
    }

    /**
     * A slot with a URI in edit mode gets a close button; an empty slot or read-only mode gets
     * none, and clicks open the GPX chooser only while editing.
     */
    fun getFileWidget(key: String, index: Int, uri: Uri? = null, name: String? = null): MyDynamicWidget<DynamicViewHolder> {
        return FileWidget(key).apply {
            this.setUri(uri)
            this.setName(name)
            paddingBottomPx = getDp(0)
            this.setHint("Přidejte přílohu GPX")
            setOnCloseClickListener(
                if (uri != null && editMode) View.OnClickListener {
                    // Locally picked files are dropped from the list, uploaded ones are remembered as removed
                    if (!uri.toString().startsWith("http")) {
                        // Turns the widget index into a position in filesPickerPaths by
                        // subtracting the remaining uploaded count (size minus removed): with 3
                        // attachments, 1 removed and the picked file at index 2, the position is 2
                        // - 3 + 1 = 0.
                        filesPickerPaths.removeAt(
                            index - (this@MpItemCreateFragment.item.attachments?.size ?: 0) + removedPdfUrls.size
                        )
                    } else {
                        // URIs starting with http count as uploaded files, so they are only
                        // recorded as removed and left out when sending.
                        removedPdfUrls.add(uri.toString())
                    }
                    showData()
                } else null
            )
            setOnClickListener(
                if (editMode) View.OnClickListener {
                    // Remembers which slot asked, so onActivityResult knows whether to replace an
                    // existing file or add a new one.
                    filePickedKey = index
                    startActivityForResult(IntentUtils.selectGpx(), RC_FILE)
                } else null
            )
        }
    }

    /**
     * Same indexing as getFileWidgets: remaining uploaded images, then picked paths, then one
     * empty slot in edit mode.
     */
    fun getPickerWidgets(): List<MyDynamicWidget<DynamicViewHolder>> {
        val widgets = ArrayList<MyDynamicWidget<DynamicViewHolder>>()
        var index = 0
        item.images?.forEach {
            if (removedImageUrls.contains(it.url)) return@forEach
            widgets.add(getPickerWidget(
                    "${KEY_IMAGE_PICKER_PATHS}_$index",
                    index,
                    null,
                    it.url))
            index++
        }
        imagePickerPaths.forEach {
            widgets.add(
                getPickerWidget(
                    "${KEY_IMAGE_PICKER_PATHS}_$index",
                    index,
                    it)
                )
            index++
        }

        if (editMode) {
            widgets.add(
                getPickerWidget(
                    "${KEY_IMAGE_PICKER_PATHS}_$index",
                    index)
            )
        }

        return widgets
    }

    /**
     * The delete control appears only on filled slots while editing; a tap stores the slot index
     * in pickedKey and then offers gallery or camera.
     */
    fun getPickerWidget(key: String, index: Int, path: String? = null, url: String? = null): MyDynamicWidget<DynamicViewHolder> {
        return ImagePickWidget2(key = key).apply {
            this.setShowDelete(editMode && (path != null || url != null))
            this.setBtnOnClick(
                if (editMode) View.OnClickListener {
                    pickedKey = index
                    addPhotoSelector()
                } else null
            )
            paddingBottomPx = getDp(0)
            delegate = PickerWidgetDelegate(this, this@MpItemCreateFragment, path, url, index)
            imagePath = path
            imageUrl = url
        }

    }

    /**
     * Category field that opens the category dialog on click in edit mode; its text always comes
     * from the current filterConf, not from saved text.
     */
    fun getFilterCatWidget(
        key: String,
        @ColorRes backgroundColorRes: Int = R.color.transparent,
        required: Boolean
    ): MyDynamicWidget<DynamicViewHolder> {
        return EditTextWidget(key).apply {
            hint = "Kategorie"
            textValue = filterConf?.let {
                getTextFromFilterConf(it)
            }
            paddingBottomPx = getDp(0)
            this.required = required
            isEditable = editMode
            textChangedDelegate = object : IEditTextDelegate {
                override fun afterTextChanged(text: String, valid: Boolean) {
                    updateSendButton()
                }

            }
            isClickable = true
            setOnClickListener(
                if (editMode) View.OnClickListener {
                    showCategoryDialogPicker()
                } else null
            )
            this.bgColorRes = backgroundColorRes
        }
    }

    /**
     * Address field whose text comes from the address field of the fragment; tapping it in edit
     * mode opens the location picker and hides the send button, and locationPicked re-evaluates
     * the button afterwards.
     */
    fun getWhereWidget(
        key: String,
        showLocation: Boolean = false,
        @ColorRes backgroundColorRes: Int = R.color.transparent,
        required: Boolean
    ): MyDynamicWidget<DynamicViewHolder> {
        return EditTextWidget(key).apply {
            hint = appContext.getString(R.string.where_kutils)
            textValue = address
            paddingBottomPx = getDp(0)
            isEditable = editMode
            isClickable = true
            this.required = required
            textChangedDelegate = object : IEditTextDelegate {
                override fun afterTextChanged(textNew: String, valid: Boolean) {
                    updateSendButton()
                }
            }
            setOnClickListener(
                if (editMode) View.OnClickListener {
                    showLocationPicker();
                    fab?.hide()
                } else null
            )
            this.bgColorRes = backgroundColorRes
        }
    }

    /**
     * Text restored from savedInstanceState wins over textFromItem; each edit is written back
     * under the same key and re-checks the send button.
     */
    fun getEditTextWidget(key: String, hint: String,  textFromItem: String? = null, required: Boolean = false): MyDynamicWidget<DynamicViewHolder> {
        return EditTextWidget(key).apply {
            this.hint = hint
            isEditable = editMode
            textValue = savedInstanceState?.getString(key) ?: textFromItem
            paddingBottomPx = getDp(0)
            textChangedDelegate = object : IEditTextDelegate {
                override fun afterTextChanged(text: String, valid: Boolean) {
                    savedInstanceState?.putString(key, text)
                    updateSendButton()
                }
            }
            this.required = required
            validator = validator
            setInputTypeEditText(InputType.TYPE_CLASS_TEXT)
            setImeOptionsEditText(EditorInfo.IME_ACTION_NEXT)
        }
    }


    /**
     * Choice 0 picks from the gallery; any other choice opens the camera.
     */
    private fun addPhotoSelector() {
        activity?.selector(appContext.getString(R.string.select_photo_kutils),
            listOf(appContext.getString(R.string.gallery_kutils), appContext.getString(R.string.camera_kutils))) { _, i ->
            when (i) {
                0 -> pickImageGallery()
                else -> pickImageCamera()
            }
        }
    }
    
    /**
     * Added over the form inside the coordinator layout and put on the child back stack, which
     * lets onBackPressed close it.
     */
    fun showLocationPicker() {
        childFragmentManager.beginTransaction().apply {
            add(R.id.containerCoordinatorLayout,
                LocationPickerFragment.newInstance(lat, lon))
            addToBackStack(null)
            commit()
        }
    }

    /**
     * The service receives the coordinates and resultReceiver and answers through
     * AddressResultReceiver; nothing happens when the fragment is detached.
     */
    private fun startIntentService(lat: Double, lng: Double) {
        activity?.let {
            Intent(it, FetchAddressIntentService::class.java).apply {
                // Pass the result receiver as an extra to the service.
                putExtra(FetchAddressIntentService.RECEIVER, resultReceiver)

                // Pass the location data as an extra to the service.
                putExtra(
                    FetchAddressIntentService.LOCATION_DATA_EXTRA, android.location.Location("").apply {
                        latitude = lat
                        longitude = lng
                    }
                )
                // Start the service.
                it.startService(this)
            }
        }
    }

    /**
     * Request code 1005 makes EasyPermissions rerun this method after storage read access is
     * granted.
     */
    @AfterPermissionGranted(1005)
    private fun pickImageGallery() {
        activity ?: return

        val perms = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        if (EasyPermissions.hasPermissions(requireActivity(), *perms)) {
            pickerHelper.setupGalleryPicker()
            pickerHelper.pickGallery()
        } else {
            EasyPermissions.requestPermissions(this,
                appContext.getString(R.string.perms_req_storage_kutils),
                1005,
                *perms)
        }
    }

    /**
     * Camera capture needs both camera and storage write access; code 1004 reruns this method
     * after both are granted.
     */
    @AfterPermissionGranted(1004)
    private fun pickImageCamera() {
        activity ?: return

        val perms = arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (EasyPermissions.hasPermissions(requireActivity(), *perms)) {
            pickerHelper.setupCameraPicker()
            pickerHelper.pickCamera()
        } else {
            EasyPermissions.requestPermissions(this,
                appContext.getString(R.string.perms_req_storage_camera_kutils),
                1004,
                *perms)
        }
    }

    /**
     * For RC_FILE, key is the slot index minus the remaining uploaded attachments; with 2 uploaded
     * and 1 picked, slot 3 gives key 1 and appends, slot 2 gives key 0 and replaces the picked
     * file, and slot 0 gives key -2, marks that upload removed and inserts the new file first.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        if (requestCode == RC_FILE) {
           val uri = intent?.data
            filePickedKey?.let { widgetIndex ->
                uri?.let {
                    val key = widgetIndex - (item.attachments?.count { !removedPdfUrls.contains(it.url) } ?: 0)
                    if (key < 0) item.attachments?.filter { !removedPdfUrls.contains(it.url) }?.get(widgetIndex)?.url?.let { url -> removedPdfUrls.add(url) }
                    else if (filesPickerPaths.size > key) filesPickerPaths.removeAt(key)
                    filesPickerPaths.add(key.coerceIn(0, filesPickerPaths.size), it)
                    showData()
                }
            }
        } else {
            // Every other request code is handed to the picker helper, which handles gallery and
            // camera results.
            pickerHelper.handleOnActivityResult(requestCode,
                resultCode,
                intent)
        }
    }

    /**
     * The picker helper's saved state is loaded here, and the send button can only be added after
     * the view with the coordinator layout exists.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        pickerHelper.loadInstanceState(savedInstanceState)
        addFab(requireContext())
    }

    /**
     * When a permission is permanently denied, the only way left is the app settings screen, so a
     * dialog pointing there is shown.
     */
    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            AppSettingsDialog.Builder(this)
                .setTitle(appContext.getString(R.string.permanently_denied_kutils))
                .setRationale(appContext.getString(R.string.permanently_denied_defect_text_kutils))
                .build().show()
        }
    }

    /**
     * Forwarding the result lets EasyPermissions call the granted or denied callbacks and rerun
     * the annotated methods.
     */
    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<String>,
                                            grantResults: IntArray) {
        EasyPermissions.onRequestPermissionsResult(requestCode,
            permissions,
            grantResults,
            this)
    }

    /**
     * Saves text from the current widgets, the category ticks, coordinates and picked files, so
     * onCreate can rebuild the same form.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        pickerHelper.saveInstanceState(outState)

        filterConf?.let {
            outState.putParcelable(FILTER_CONF, it)
        }

        (w.adapter?.model?.firstOrNull { it.idString == KEY_PRICE } as? EditTextWidget)?.textValue?.let {
            outState.putString(KEY_PRICE, it)
        }

        (w.adapter?.model?.firstOrNull { it.idString == KEY_CONTACT_EMAIL } as? EditTextWidget)?.textValue?.let {
            outState.putString(KEY_CONTACT_EMAIL, it)
        }

        (w.adapter?.model?.firstOrNull { it.idString == KEY_CONTACT_NAME } as? EditTextWidget)?.textValue?.let {
            outState.putString(KEY_CONTACT_NAME, it)
        }

        (w.adapter?.model?.firstOrNull { it.idString == KEY_CONTACT_PHONE_NUMBER } as? EditTextWidget)?.textValue?.let {
            outState.putString(KEY_CONTACT_PHONE_NUMBER, it)
        }

        (w.adapter?.model?.firstOrNull { it.idString == KEY_NAME } as? EditTextWidget)?.textValue?.let {
            outState.putString(KEY_NAME, it)
        }

        (w.adapter?.model?.firstOrNull { it.idString == KEY_DESCRIPTION } as? EditTextWidget)?.textValue?.let {
            outState.putString(KEY_DESCRIPTION, it)
        }

        (w.adapter?.model?.firstOrNull { it.idString == KEY_CATEGORY } as? TextPickerWidget<*, *>)?.let {
            it.selectedItem?.let { category ->
                outState.putString(KEY_CATEGORY, category as String)
            }
        }

        (w.adapter?.model?.firstOrNull { it.idString == KEY_WHEN } as? EditTextWidget)?.textValue?.let {
            outState.putString(KEY_WHEN, it)
        }

        (w.adapter?.model?.firstOrNull { it.idString == KEY_DMS_PHONE } as? EditTextWidget)?.textValue?.let {
            outState.putString(KEY_DMS_PHONE, it)
        }

        (w.adapter?.model?.firstOrNull { it.idString == KEY_DMS_MESSAGE } as? EditTextWidget)?.textValue?.let {
            outState.putString(KEY_DMS_MESSAGE, it)
        }

        (w.adapter?.model?.firstOrNull { it.idString == KEY_QR_COST } as? EditTextWidget)?.textValue?.let {
            outState.putString(KEY_QR_COST, it)
        }

        (w.adapter?.model?.firstOrNull { it.idString == KEY_QR_BANK } as? EditTextWidget)?.textValue?.let {
            outState.putString(KEY_QR_BANK, it)
        }

        (w.adapter?.model?.firstOrNull { it.idString == KEY_PHONE } as? EditTextWidget)?.textValue?.let {
            outState.putString(KEY_PHONE, it)
        }

        (w.adapter?.model?.firstOrNull { it.idString == KEY_EMAIL } as? EditTextWidget)?.textValue?.let {
            outState.putString(KEY_EMAIL, it)
        }

        (w.adapter?.model?.firstOrNull { it.idString == KEY_SOLD } as? SwitchWidget)?.let {
            outState.putBoolean(KEY_SOLD, it.checked)
        }

        // Coordinates are written only when known, which matches the containsKey checks in
        // onCreate.
        lat?.let { outState.putDouble(KEY_LAT, it) }
        lon?.let { outState.putDouble(KEY_LON, it) }

        address?.let { outState.putString(KEY_ADDRESS, it) }

        // Both lists are saved even when empty, so they always restore as lists.
        outState.putSerializable(KEY_IMAGE_PICKER_PATHS, imagePickerPaths)
        outState.putSerializable(KEY_FILES_PATHS, filesPickerPaths)

        pickedKey?.let {
            outState.putInt(KEY_PICKED_IMAGE, it)
        }

        filePickedKey?.let {
            outState.putInt(KEY_PICKED_FILE, it)
        }

        outState.putBoolean(KEY_EDIT_MODE, editMode)

        super.onSaveInstanceState(outState)
    }

    /**
     * Does nothing in read-only mode; when the view was recreated the old button has a different
     * parent, so the reference is dropped and a new button is inflated and added.
     */
    fun addFab(context: Context) {
        if (!editMode) return

        val root = view?.findViewById<CoordinatorLayout>(R.id.containerCoordinatorLayout)
        if (fab?.parent != root) fab = null

        if (fab == null) {
            fab = (LayoutInflater.from(context).inflate(R.layout.layout_fab_add, null)
                    as? FloatingActionButton)
            root?.addView(fab)

            (fab?.layoutParams as? CoordinatorLayout.LayoutParams)?.apply {
                gravity = android.view.Gravity.BOTTOM or android.view.Gravity.RIGHT
                bottomMargin = getDp(16)
                rightMargin = DisplayUtils.dpToPx(16f).toInt()
                leftMargin = DisplayUtils.dpToPx(16f).toInt()
                width = CoordinatorLayout.LayoutParams.WRAP_CONTENT
                height = CoordinatorLayout.LayoutParams.WRAP_CONTENT
            }.let {
                fab?.layoutParams = it
            }
            fab?.setImageResource(R.drawable.icon_send_2)
            fab?.setOnClickListener { sendData() }
            fab?.visibility = View.VISIBLE
        }
    }

    /**
     * Only required text widgets count: the contact email must pass isEmailValid and every other
     * required field must be non-empty; the button is hidden and disabled until all pass.
     */
    fun updateSendButton() {
        var ready = true
        w.adapter?.model?.filterIsInstance<EditTextWidget>()?.filter { it.required }?.forEach {
            if (it.idString == KEY_CONTACT_EMAIL) {
                val email = it.textValue ?: ""
                if (!ValidatorUtil.isEmailValid(email)) ready = false
            } else {
                val text = it.textValue
                if (text.isNullOrEmpty()) ready = false
            }
        }
        if (ready) fab?.show() else fab?.hide()
        fab?.isEnabled = ready
    }

    /**
     * Stores the picked coordinates, starts reverse geocoding only when both are non-null, and
     * restores the toolbar that the picker replaced.
     */
    override fun locationPicked(lat: Double?, lon: Double?) {
        updateSendButton()
        this.lat = lat
        this.lon = lon
        lets(lat, lon) { lat, lon ->
            startIntentService(lat, lon)
        }
        (activity as? MainActivity)?.showToolbar(color = sectionColor, title = arguments?.getString(SECTION_TITLE) ?: "", back = true)
    }

    /**
     * Called from the location picker on back; it restores the form's toolbar and navigation.
     */
    override fun back() {
        activity?.let {
            prepareNavigation(it)
        }
    }

    /**
     * Inner class so it can write the address field of the fragment and reach the form widgets.
     */
    inner class AddressResultReceiver(handler: Handler): ResultReceiver(handler) {
        override fun onReceiveResult(resultCode: Int, bundle: Bundle?) {
            // The success result carries the address; any other code leaves only the coordinates
            // and logs the message.
            if (resultCode == FetchAddressIntentService.SUCCESS_RESULT) {
                showResult(bundle?.getString(FetchAddressIntentService.RESULT_DATA_KEY))
            } else {
                showResult()
                Timber.e(bundle?.getString(FetchAddressIntentService.RESULT_DATA_KEY))
            }
        }

        /**
         * A missing or blank address falls back to the coordinates, such as "50.08 , 14.42", and
         * only the KEY_WHERE widget is refreshed, not the whole list.
         */
        fun showResult(toDisplay: String? = null) {

            this@MpItemCreateFragment.address =
                    if (toDisplay.isNullOrBlank()) "$lat , $lon" else toDisplay
            val widget = w.adapter?.model?.firstOrNull { it.idString == KEY_WHERE } as? EditTextWidget
            widget?.textValue = address
            widget?.let {
                this@MpItemCreateFragment.w.adapter?.updateWidget(it)
            }

        }
    }


    companion object {
        /**
         * Request code used when starting the GPX file chooser; onActivityResult uses it to tell
         * file results apart from image picker results.
         */
        const val RC_FILE: Int = 11221

        const val BASIC_CONF = "BASIC_CONF"
        const val MP_ITEM: String = "MP_ITEM"
        const val BUNDLE_EDITOR_ITEM: String = "BUNDLE_EDITOR_ITEM"
        const val BUNDLE_EDITOR_ITEM_TYPE: String = "BUNDLE_EDITOR_ITEM_TYPE"
        const val BUNDLE_SECTION_SLUG: String = "BUNDLE_SECTION_SLUG"
        const val BUNDLE_SECTION_CATEGORIES: String = "BUNDLE_SECTION_CATEGORIES"
        const val SECTION_TITLE: String = "SECTION_TITLE"
        const val FILTER_CONF = "FILTER_CONF"

        const val KEY_FILTER_CAT = "KEY_FILTER_CAT"
        const val KEY_PRICE = "KEY_PRICE"
        const val KEY_WHERE = "KEY_WHERE"
        const val KEY_NAME = "KEY_NAME"
        const val KEY_DESCRIPTION = "KEY_DESCRIPTION"
        const val KEY_CATEGORY = "KEY_CATEGORY"
        const val KEY_WHEN = "KEY_WHEN"
        const val KEY_DMS_PHONE = "KEY_DMS_PHONE"
        const val KEY_DMS_MESSAGE = "KEY_DMS_MESSAGE"
        const val KEY_QR_COST = "KEY_QR_COST"
        const val KEY_QR_BANK = "KEY_QR_BANK"
        const val KEY_PHONE = "KEY_PHONE"
        const val KEY_EMAIL = "KEY_EMAIL"
        const val KEY_SOLD = "KEY_SOLD"

        const val KEY_IMAGE_PICKER_PATHS = "KEY_IMAGE_PICKER_PATHS"
        const val KEY_FILES_PATHS = "KEY_FILES_PATHS"

        const val KEY_ADDRESS = "KEY_ADDRESS"
        const val KEY_LAT = "KEY_LAT"
        const val KEY_LON = "KEY_LON"
        const val KEY_PICKED_IMAGE: String = "KEY_PICKED_IMAGE"
        const val KEY_PICKED_FILE: String = "KEY_PICKED_FILE"
        const val KEY_EDIT_MODE: String = "KEY_EDIT_MODE"

        const val KEY_CONTACT_NAME: String = "KEY_CONTACT_NAME"
        const val KEY_CONTACT_PHONE_NUMBER: String = "KEY_CONTACT_PHONE_NUMBER"
        const val KEY_CONTACT_EMAIL: String = "KEY_CONTACT_EMAIL"

        /**
         * Create mode: no item is passed, so the id stays null and sendData calls createItem; the
         * slug becomes the item's parent.
         */
        fun newInstance(filterConf: FilterConf, slugName: String, title: String, basicConf: BasicConf?): MpItemCreateFragment {
            return MpItemCreateFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(BASIC_CONF, basicConf)
                    putParcelable(FILTER_CONF, filterConf)
                    putString(BUNDLE_SECTION_SLUG, slugName)
                    putString(SECTION_TITLE, title)
                }
            }
        }

        /**
         * Edit mode: the item and its id are passed, but no section slug, so the parent slug is
         * sent as an empty string.
         */
        fun newInstance(item: MPItem,
                        filterConf: FilterConf?,
                        basicConf: BasicConf?,
                        title: String): MpItemCreateFragment {
            return MpItemCreateFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(BASIC_CONF, basicConf)
                    putParcelable(FILTER_CONF, filterConf)
                    putParcelable(MP_ITEM, item)
                    putString(SECTION_TITLE, title)
                }
            }
        }
    }
}
