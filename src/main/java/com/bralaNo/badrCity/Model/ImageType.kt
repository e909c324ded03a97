package com.bralaNo.badrCity.Model

/**
 * Each child equals its constant's name, e.g. Logo carries "Logo".
 */
enum class ImageType(val child: String) {
    Logo("Logo"), Menu("Menu")
}
