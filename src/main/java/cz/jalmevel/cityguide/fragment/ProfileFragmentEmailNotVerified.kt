/*
 * Builds the profile screen as a list of dynamic widgets, choosing its content by whether a
 * Firebase user is signed in. A signed-in user sees an avatar, editable fields picked by
 * profileShowTypes, a save button, an MPLA card pair or remove button and a log out button. A
 * signed-out user sees a prompt and a button that starts FirebaseUI sign-in. showData is the
 * single place that rebuilds the whole list and hands it to the adapter of w. It is called from
 * loadData, the auth-state listener, the email reload callback, the sign-in result and every card
 * change, and reads state kept in FirebaseAuth and CityguidePrefs. Card pairing runs through
 * MPLARepository and the card picker dialog, which reports back through cardCreated.
 */
package cz.jalmevel.cityguide.fragment

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.firebase.ui.auth.AuthUI
import com.firebase.ui.auth.ErrorCodes
import com.firebase.ui.auth.IdpResponse
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.UserProfileChangeRequest
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.TypeConvertors
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.model.PermissionLinkRes
import cz.jalmevel.cityguide.model.getMaskedPan
import cz.jalmevel.cityguide.repository.MPLARepository
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.utils.FirebaseAuthUtils
import cz.jalmevel.cityguide.viewModel.CityguideViewModel
import cz.jalmevel.cityguide.widget.CircleImageWidget
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.FormatterUtils
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.showOkCancelDialog
import cz.jalmevel.et_kutils.showOkDialog
import cz.jalmevel.et_kutils.showYesNoNeutralDialog
import cz.jalmevel.et_kutils.toDate
import cz.jalmevel.et_kutils.toString
import cz.jalmevel.et_kutils.network.vo.Resource
import cz.jalmevel.et_kutils.network.vo.Status
import cz.jalmevel.et_kutils.network.vo.observeOnceWhenFinished
import cz.jalmevel.et_kutils.widgetBase.BaseWidgetProvider2
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetRecyclerAdapter
import cz.jalmevel.et_kutils.widgetBase.MyMapperContext
import cz.jalmevel.et_kutils.widgetBase.widgets.ImageWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.RoundedButtonWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.SpaceWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextPickerWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget
import java.util.Calendar
import java.util.TreeMap
import org.jetbrains.anko.toast
import timber.log.Timber

class ProfileFragmentEmailNotVerified : BaseDynamicWidgetFragmentV2(), MplaCardPickerDialogFragmentDelegate {

    companion object {
        /**
         * Sets shouldLoadMplaCard so the first loadData fetches the card for the handle id already
         * kept in CityguidePrefs.
         */
        fun newInstanceShouldLoadNewMplaCard(): ProfileFragmentEmailNotVerified {
            val fragment = ProfileFragmentEmailNotVerified()
            fragment.shouldLoadMplaCard = true
            return fragment
        }
    }

    /**
     * Read and then cleared in loadData, so the stored card is fetched at most once per true
     * setting.
     */
    var shouldLoadMplaCard: Boolean = false
    /**
     * Created on first use, so every callback in this class shares one FirebaseAuth instance.
     */
    val auth: FirebaseAuth by lazy { FirebaseAuth.getInstance() }

    /**
     * Widget provider that owns the recycler view and adapter; showData pushes each rebuilt list
     * through its adapter.
     */
    override val w: BaseWidgetProvider2 = object : BaseWidgetProvider2() {
        override fun createAdapter(): MyDynamicWidgetRecyclerAdapter {
            // The double-bang throws if the fragment is not attached to an activity when the
            // adapter is created.
            return MyDynamicWidgetRecyclerAdapter(this@ProfileFragmentEmailNotVerified.activity!!, MyMapperContext())
        }

        override fun initAdditional() {
            this.recyclerView?.overScrollMode = View.OVER_SCROLL_NEVER
        }

        // Draws at once from the cached user, then reloads the user and redraws only if the email
        // became verified during the reload.
        override fun loadData() {
            super.loadData()

            // Taken before reload, so the callback can tell a change from false to true apart from
            // a user who was already verified.
            val wasEmailVerified = auth.currentUser?.isEmailVerified ?: false
            auth.currentUser?.reload()?.addOnCompleteListener(OnCompleteListener {
                // An already verified user was drawn by the showData call below, so a second
                // redraw here would be redundant.
                if (auth.currentUser?.isEmailVerified == true && !wasEmailVerified) {
                    showData()
                }
            })

            showData()
            if (shouldLoadMplaCard) {
                // With no stored handle id nothing is fetched, but the flag is still cleared.
                CityguidePrefs.mplaHandleId?.let { cardCreated(it) }
                shouldLoadMplaCard = false
            }
        }
    }

    var called = false
    private var authStateListener: FirebaseAuth.AuthStateListener? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The guard keeps a second auth-state listener from being added when the view is recreated
        // on the same fragment instance. The listener rebuilds only for a signed-in user with a
        // verified email; it is removed when the fragment is destroyed.
        if (!called) {
            authStateListener = FirebaseAuth.AuthStateListener {
                if (auth.currentUser != null) {
                    if (auth.currentUser?.isEmailVerified == true) {
                        showData()
                    }
                }
            }.also { auth.addAuthStateListener(it) }
            called = true
        }
    }

    override fun onDestroy() {
        authStateListener?.let { auth.removeAuthStateListener(it) }
        super.onDestroy()
    }


    /**
     * Adds a settings item with a tinted asset icon that opens settings through navigator, if one
     * is set.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        createMenuItem(appContext.getString(R.string.settings), Icon("assets://settings", appContext.getETColor(R.color.toolbarMenuItemTint)).drawable) { navigator?.navigateToSettings() }
    }


    /**
     * The toolbar title is set only when the host is a MainActivity; other hosts keep their own
     * toolbar.
     */
    override fun prepareNavigation(activity: FragmentActivity) {
        super.prepareNavigation(activity)
        (activity as? MainActivity)?.let {
            it.showToolbar(appContext.getString(R.string.profile), true)
        }

    }


    /**
     * Handles the result of the FirebaseUI sign-in launched from the signed-out list; other
     * request codes are ignored here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RC_SIGN_IN) {
            val response = IdpResponse.fromResultIntent(data)

            // Successfully signed in
            if (resultCode == Activity.RESULT_OK) {
                context?.toast(appContext.getString(R.string.successful_log_in))
            } else {
                // Sign in failed
                if (response != null) {
                    if (response.error?.errorCode == ErrorCodes.NO_NETWORK) {
                        val context = getContext()
                        if (context != null) {
                            Toast.makeText(context, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
            // Runs for success and failure alike, so the list switches to the signed-in layout or
            // stays on the log in layout.
            showData()
        }

    }

    override fun showData() {

        // getViewLifecycleOwner and ViewModelProviders.of throw IllegalStateException when the
        // fragment has no view or is detached, which can happen when an auth or reload callback
        // arrives late; the error is logged instead of crashing.
        try {
            activity?.getPreferences(Context.MODE_PRIVATE)
            val model = ViewModelProviders.of(this).get(CityguideViewModel::class.java)



            model.sectionsDashboard.removeObservers(this)

            // The emitted value is not used; an emission only triggers a rebuild, and the content
            // comes from the current user and CityguidePrefs.
            model.sectionsDashboard.observe(viewLifecycleOwner, Observer {
                 if (auth.currentUser != null) {
                    val list = MyDynamicWidgetListModel()

                    val image = CircleImageWidget()

                    // A remote photo URL is loaded when the account has one; otherwise the local
                    // profile drawable is shown.
                    if (auth.currentUser?.photoUrl != null) {
                        image.url = auth.currentUser?.photoUrl?.toString() ?: ""
                    } else {
                        image.drawableRes = R.drawable.profil
                    }
                    image.scaleType = ImageView.ScaleType.FIT_CENTER
                    image.heightPx = getDp(100)
                    image.paddingTopPx = getDp(40)

                    list.add(image)

                    // Each widget is created every time, but it is added to the list only when its
                    // key appears in profileShowTypes below.
                    val username = W.getEditTextWidget(appContext.getString(R.string.your_name), FirebaseAuthUtils.getName() ?: "")

                    val spz = W.getEditTextWidget(appContext.getString(R.string.spz), CityguidePrefs.mplaRz ?: "").apply { isEditable = true }


                    // Preselects the stored gender if it matches one of the genderCategories keys
                    // exactly.
                    val genderWidget = getCategoryWidget(appContext.getString(R.string.gender), FirebaseAuthUtils.getGender(), FirebaseAuthUtils.genderCategories)

                    val birthDate = W.getEditTextWidget(appContext.getString(R.string.birth_date), FirebaseAuthUtils.getBirth() ?:"").apply { isClickable = true }

                    val myCalendar = Calendar.getInstance()

                    // If a stored birth date parses, the picker opens on it; otherwise the
                    // calendar keeps the current date.
                    FirebaseAuthUtils.getBirth()?.toDate(FormatterUtils.FMT_DD_MM_YYYY)?.let { myCalendar.time = it }

                    birthDate.setOnClickListener {

                        // Writes the chosen date into the widget text and refreshes only that
                        // widget; the value is saved only when Save is pressed.
                        val dateSetListener = DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
                            myCalendar.set(Calendar.YEAR, year)
                            myCalendar.set(Calendar.MONTH, monthOfYear)
                            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)

                            birthDate.textValue = myCalendar.time.toString(FormatterUtils.FMT_DD_M_YYYY)
                            w.adapter?.updateWidget(birthDate)

                        }

                        // Calendar.MONTH and the picker month are both zero-based, so the value is
                        // passed through unchanged.
                        DatePickerDialog(requireContext(), dateSetListener, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                                myCalendar.get(Calendar.DAY_OF_MONTH)).show()
                    }


                    // Screen order follows the order of these checks, not the order of keys in
                    // profileShowTypes.
                    if (c.profileShowTypes?.contains("name") == true)
                        list.add(username)

                    if (c.profileShowTypes?.contains("email") == true)
                        list.add(W.getEditTextWidget(appContext.getString(R.string.email), (auth.currentUser?.email ?: "")).apply { isEditable = false })

                    if (c.profileShowTypes?.contains("mpla_rz") == true) {
                        list.add(spz)

                        // The masked card number appears only when a card is stored, as a
                        // read-only field under the plate field.
                        CityguidePrefs.mplaCard?.let {

                            val maskedPan = it.getMaskedPan()

                            list.add(W.getEditTextWidget("MPLA karta", maskedPan).apply { isEditable = false })
                        }
                    }

                    if (c.profileShowTypes?.contains("gender") == true) {
                        list.add(genderWidget)
                        // Draws a thin separator line below the gender picker.
                        list.add(getSeparatorWidget())
                    }

                    if (c.profileShowTypes?.contains("birth") == true)
                        list.add(birthDate)


                    // The save button appears only with the name field, because it always writes
                    // the display name built from it.
                    if (c.profileShowTypes?.contains("name") == true) {
                        list.add(RoundedButtonWidget().apply {
                            fillColor = context?.getETColor(R.color.white)
                            strokeColorRes = R.color.colorPrimary
                            strokeWidthPx = getDp(1)
                            textColorRes = R.color.colorPrimary
                            heightPx = getDp(50)
                            widthPx = ViewGroup.LayoutParams.MATCH_PARENT
                            roundRadiusPx = getDp(30f)
                            paddingBottomPx = getDp(16)
                            text = appContext.getString(R.string.save)
                            onClickListener = View.OnClickListener {

                                var value = username.textValue

                                c.profileShowTypes?.filter { it == "mpla_rz" }?.let {
                                    // The plate value is kept only in CityguidePrefs; it is not
                                    // part of the Firebase profile update.
                                    CityguidePrefs.mplaRz = spz.textValue
                                }

                                // Extra profile fields are stored in the display name as name|{"key": "value",...}
                                c.profileShowTypes?.filter { it == "birth" || it == "gender" }?.let {
                                    var displayName = value + "|{"
                                    for ((i, value) in it.withIndex()) {
                                        if (i > 0) {
                                            displayName += ","
                                        }
                                        displayName += "\"$value\": \""
                                        // Gender comes from the picker selection and birth from
                                        // the edit text, including a date picked in this session.
                                        displayName += when (value) {
                                            "gender" -> genderWidget.selectedItem
                                            "birth" -> birthDate.textValue
                                            else -> ""
                                        }

                                        displayName += "\""
                                    }
                                    displayName += "}"

                                    value = displayName
                                }

                                val profileUpdates = UserProfileChangeRequest.Builder()
                                        .setDisplayName(value)
                                        .build()

                                // The update runs asynchronously and the toast reports its
                                // outcome; with no current user nothing is sent and no toast
                                // appears.
                                auth.currentUser?.updateProfile(profileUpdates)?.addOnCompleteListener { task ->
                                    if (task.isSuccessful) {
                                        appContext.toast(appContext.getString(R.string.successfully_save))
                                    } else {
                                        appContext.toast(appContext.getString(R.string.unsuccessfully_save))
                                    }
                                }

                            }
                        })
                    }

                    // The card state chooses the button: a pairing button when no card is stored,
                    // a remove button when one is.
                    c.profileShowTypes?.filter { it == "mpla_rz" }?.firstOrNull()?.let {
                        if (CityguidePrefs.mplaCard == null) {
                            list.add(RoundedButtonWidget().apply {
                                fillColor = context?.getETColor(R.color.colorPrimary)
                                textColorRes = R.color.white
                                heightPx = getDp(50)
                                widthPx = ViewGroup.LayoutParams.MATCH_PARENT
                                roundRadiusPx = getDp(30f)
                                paddingTopPx = 0
                                paddingBottomPx = getDp(16)
                                onClickListener = View.OnClickListener {
                                    context?.let {
                                        val cancel = appContext.getString(R.string.cancel)
                                        // The first callback asks MPLARepository for a permission
                                        // link tied to the signed-in email; the second opens the
                                        // card picker dialog directly.
                                        it.showYesNoNeutralDialog("Spárování MPLA karty", "Máte již v MPLA ověřený účet s totožnou emailovou adresou, kterou jste přihlášeni do aplikace?", null, "Vytvořit nový účet", cancel, { _, _ ->
                                            observeOnceWhenFinished(MPLARepository.getPermissionLink(FirebaseAuthUtils.getEmail()
                                                    ?: "", true), viewLifecycleOwner, Observer<Resource<PermissionLinkRes>> { resource ->
                                                if (resource.status == Status.LOADING) {
                                                    // Every state other than LOADING hides the indicator
                                                    // before the result is handled, so it never stays on
                                                    // screen.
                                                    w.showLoading()
                                                } else {
                                                    w.hideLoading()
                                                    if (resource.status == Status.SUCCESS) {
                                                        // An embed flag or a non-blank link leads to a
                                                        // confirmation that opens the card picker; otherwise
                                                        // only an information dialog is shown.
                                                        if (resource.data?.embed == true || resource.data?.link?.isNotBlank() == true) {

                                                            context?.showOkCancelDialog("Účet neexistuje", "Chcete vytvořit nový účet?", { dialogInterface: DialogInterface, i: Int ->
                                                                MplaCardPickerDialogFragment.showDialog(childFragmentManager)
                                                            }, null, "Ano")

                                                        } else {

                                                            context?.showOkDialog("Ověření přes email", "Na Váš email byl zaslán ověřovací odkaz, který Vám po nakliknutí umožní platbu MPLA kartou v této aplikaci. Odkaz aktivujte na tomto zařízení, kde budete automaticky přesměrováni zpět do aplikace a MPLA karta bude spárována")
                                                        }

                                                    } else if (resource.status == Status.ERROR_CONNECTION) {
                                                        context?.showOkDialog(appContext.getString(R.string.internet_connection_error), appContext.getString(R.string.check_internet_connection))
                                                        return@Observer
                                                    } else {
                                                        // The error body in resource.message is parsed for a
                                                        // readable text; if parsing gives nothing or has no
                                                        // error text, a generic error is shown.
                                                        val error = TypeConvertors().mplaErrorFromJson(resource.message)
                                                        if (error != null) {
                                                            error.error?.let {
                                                                context?.showOkDialog(appContext.getString(R.string.chyba), it)
                                                                return@Observer
                                                            }
                                                        }
                                                        context?.showOkDialog(appContext.getString(R.string.chyba), appContext.getString(R.string.unknown_error))
                                                    }

                                                }
                                            })
                                        }, { _, _ ->
                                            MplaCardPickerDialogFragment.showDialog(childFragmentManager)
                                        })
                                    }
                                }
                                text = "Spárovat MPLA kartu"
                            })
                        } else {
                            list.add(RoundedButtonWidget().apply {
                                fillColor = context?.getETColor(R.color.colorPrimary)
                                textColorRes = R.color.white
                                heightPx = getDp(50)
                                widthPx = ViewGroup.LayoutParams.MATCH_PARENT
                                roundRadiusPx = getDp(30f)
                                paddingTopPx = 0
                                paddingBottomPx = getDp(16)
                                onClickListener = View.OnClickListener {
                                    // Removal only clears the card and handle id kept locally,
                                    // then redraws, so the pairing button comes back.
                                    CityguidePrefs.mplaCard = null
                                    CityguidePrefs.mplaHandleId = null
                                    showData()
                                }
                                text = "Odebrat MPLA kartu "
                            })
                        }
                    }

                    // The log out button is added whenever any profile field type is configured.
                    if (c.profileShowTypes?.isNotEmpty() == true) {
                        list.add(RoundedButtonWidget().apply {
                            fillColor = context?.getETColor(R.color.colorPrimary)
                            textColorRes = R.color.white
                            heightPx = getDp(50)
                            widthPx = ViewGroup.LayoutParams.MATCH_PARENT
                            roundRadiusPx = getDp(30f)
                            paddingTopPx = 0
                            paddingBottomPx = getDp(16)
                            onClickListener = View.OnClickListener {
                                // Clears the Firebase session and every locally kept value tied to
                                // the user, so the next account starts with no plate or card.
                                FirebaseAuth.getInstance().signOut()
                                CityguidePrefs.firebaseAuthToken = ""
                                CityguidePrefs.mplaRz = null
                                CityguidePrefs.mplaHandleId = null
                                CityguidePrefs.mplaCard = null

                                // The user is logged out now, so this shows the log in screen.
                                showData()
                            }
                            text = appContext.getString(R.string.log_out)
                        })
                    }
                    w.adapter?.updateData(list)
                } else {
                    // Signed-out layout: an image, a title, a subtitle, a spacer and a single log
                    // in button.
                    val list = MyDynamicWidgetListModel()



                    val image = ImageWidget()
                    image.drawableRes = R.drawable.profile_add
                    image.scaleType = ImageView.ScaleType.FIT_CENTER
                    image.heightPx = getDp(100)
                    image.paddingTopPx = getDp(40)

                    list.add(image)

                    list.add(TextWidget().apply {
                        text = appContext.getString(R.string.your_profile)
                        gravity = Gravity.CENTER
                        textSizePx = getDp(32f)
                    })


                    list.add(TextWidget().apply {
                        gravity = Gravity.CENTER
                        textColorRes = R.color.subtitleText
                        text = getString(R.string.profile_subtitle_text)
                    })


                    list.add(SpaceWidget().apply {
                        heightPx = getDp(60)
                    })


                    list.add(RoundedButtonWidget().apply {
                        fillColor = context?.getETColor(R.color.white)
                        textColorRes = R.color.colorPrimary
                        strokeColorRes = R.color.colorPrimary
                        strokeWidthPx = getDp(1)
                        heightPx = getDp(50)
                        widthPx = ViewGroup.LayoutParams.MATCH_PARENT
                        roundRadiusPx = getDp(30f)
                        paddingBottomPx = getDp(24)
                        // The result comes back through onActivityResult with RC_SIGN_IN, which
                        // redraws the screen.
                        onClickListener = View.OnClickListener {

                            // Create and launch sign-in intent
                            startActivityForResult(
                                    AuthUI.getInstance()
                                            .createSignInIntentBuilder()
                                            .setLogo(c.firebaseloginLogo)
                                            .setTheme(R.style.firebaseUILightTheme)
                                            .setAvailableProviders(FirebaseAuthUtils.getAvailableProviders())
                                            .setIsSmartLockEnabled(false)
                                            .build(),
                                    RC_SIGN_IN)

                        }
                        text = appContext.getString(R.string.log_in)
                    })

                    w.adapter?.updateData(list)
                }
            })

        } catch (e: IllegalStateException) {
            Timber.e(e)
        }
    }


    /**
     * Returns a 1.5 dp tall space coloured as a gray delimiter, inset 16 dp on both sides; the
     * height is truncated to whole pixels.
     */
    fun getSeparatorWidget(): MyDynamicWidget<MyDynamicWidget.DynamicViewHolder> {
        return SpaceWidget().apply {
            heightPx = (getDp(1.5)).toInt()
            marginLeftPx = getDp(16)
            marginRightPx = getDp(16)
            color = cz.jalmevel.et_kutils.R.color.grayDelimiter
        }
    }

    /**
     * Copies categories into a new TreeMap, so the picker shows entries sorted by key and never
     * shares the caller's map.
     */
    fun getCategoryWidget(title: String?, selectedCat: String?, categories: TreeMap<String, String>, backgroundColorRes: Int = cz.jalmevel.et_kutils.R.color.transparent): TextPickerWidget<String, String> {
        val map: TreeMap<String, String> = TreeMap<String, String>()
        categories.entries.forEach { map.put(it.key, it.value) }
        return TextPickerWidget<String, String>().apply {
            this.title = title
            texts = map
            paddingLeftPx = getDp(24)
            paddingRightPx = getDp(24)
            paddingBottomPx = getDp(0)

            // Does nothing on selection; the save button reads selectedItem when it runs.
            onSelected = { }

            // With keys f and m, a selectedCat of m selects m, but x selects the empty string; a
            // null selectedCat leaves selectedItem unset.
            var cat: String = ""
            if (selectedCat != null) {
                categories.keys.forEach {
                    if (selectedCat == it.toString())
                        cat = it
                }
                selectedItem = cat
            }
            bgColorRes = backgroundColorRes
        }
    }

    /**
     * Called by the card picker dialog as its delegate and by loadData for a stored handle id; it
     * fetches the card and keeps it in CityguidePrefs.
     */
    override fun cardCreated(handleId: String) {
        // Uses the second dot-separated part as the card id, so a.b.c gives b; a handle without a
        // dot, or a null from getCard, does nothing.
        handleId.split(".").getOrNull(1)?.let {
            MPLARepository.getCard(it)?.let {
                observeOnceWhenFinished(it, viewLifecycleOwner, Observer { resource ->
                    if (resource.status == Status.LOADING) {
                        w.showLoading()
                    } else {

                        w.hideLoading()
                        if (resource.status == Status.SUCCESS) {
                            // After showing the masked number, the card is stored and the list
                            // redrawn, so the remove button replaces the pairing button.
                            context?.showOkDialog("Úspěšně získaná MPLA karta", resource.data?.getMaskedPan() ?: "")

                            CityguidePrefs.mplaCard = resource.data

                            showData()
                        } else if (resource.status == Status.ERROR_CONNECTION) {
                            context?.showOkDialog(appContext.getString(R.string.internet_connection_error), appContext.getString(R.string.check_internet_connection))
                            return@Observer
                        } else {
                            // Same error handling as the permission-link request: the parsed error
                            // text if there is one, otherwise a generic message.
                            val error = TypeConvertors().mplaErrorFromJson(resource.message)
                            if (error != null) {
                                error.error?.let {
                                    context?.showOkDialog(appContext.getString(R.string.chyba), it)
                                    return@Observer
                                }
                            }
                            context?.showOkDialog(appContext.getString(R.string.chyba), appContext.getString(R.string.unknown_error))
                        }
                    }
                })
            }
        }
    }

}
