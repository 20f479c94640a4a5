package cz.jalmevel.cityguide.viewModel

/** An error for the screen to show: a title and its detail. */
data class MPError(val title: String?, val subtitle: String?)
