package cz.jalmevel.cityguide.fragment

/** Request code of the sign-in screen started from the profile. */
const val RC_SIGN_IN = 9001
