package com.bralaNo.badrCity.Model

/**
 * Each s equals its constant's name, e.g. Logo carries "Logo".
 */
enum class ImageType(val s: String) {
    Logo("Logo"), Menu("Menu")
}
