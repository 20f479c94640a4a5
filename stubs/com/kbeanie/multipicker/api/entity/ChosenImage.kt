package com.kbeanie.multipicker.api.entity

/** STAND-IN for the image picker library (com.kbeanie:multipicker): a chosen image, copied to a local file. */
class ChosenImage(val originalPath: String)
