package cz.jalmevel.cityguide.viewModel

/** An MPLA error to show in a dialog. */
data class MPError(val title: String?, val subtitle: String?)
