package com.solvario.utils

import android.content.Context
import android.graphics.drawable.Drawable

import androidx.core.content.ContextCompat

class ResourceHelper {
    private object DrawableHelperHolder {
        val instance = ResourceHelper()
    }

    companion object {
        /**
         * Every method reads InitLib.context instead, so this field does not need to be set for
         * them to work.
         */
        lateinit var context: Context

        val instance: ResourceHelper
            get() = DrawableHelperHolder.instance
    }

    /**
     * Get drawable from Context using its id
     **/
    fun getDrawable(resource: Int): Drawable? {
        return ContextCompat.getDrawable(InitLib.context, resource)
    }

    /**
     * Get Color from Context using its id
     **/
    fun getColor(resource: Int): Int {
        return ContextCompat.getColor(InitLib.context, resource)
    }

    /**
     * Choose a drawable from given Ids
     **/
    fun getDrawable(setFirstRes: Boolean, firstRes: Int, secoundRes: Int): Drawable? {
        return if (setFirstRes)
            getDrawable(firstRes)
        else
            getDrawable(secoundRes)

    }

    /**
     * Choose a color from given Ids
     **/
    fun getColor(setFirstRes: Boolean, firstRes: Int, secondRes: Int): Int {
        return if (setFirstRes)
            getColor(firstRes)
        else
            getColor(secondRes)
    }

    /**
     * Get string from Context using its id
     **/
    fun getString(resouce: Int): String {
        return InitLib.context.getString(resouce)
    }


    /**
     * Find a drawable id by its name
     * Parameters :
     * [res] : String id
     * [defaultRes] : default Id of drawable
     **/
    fun getImageResources(res: String, defaultRes : Int): Int {
        // Spaces become underscores and the name is lowercased, e.g. "Flag US" gives "flag_us".
        val resName = res.trim().toLowerCase().replace(" ", "_")
        // Hyphens become underscores too, so "en-GB" gives "en_gb", a valid resource name.
        val resourceID = resName.trim().toLowerCase().replace("-","_")
        var result: Int = defaultRes
        try {
            // Looks only among drawables of this app's own package.
            val found = InitLib.context.resources.getIdentifier(resourceID,  "drawable", InitLib.context.packageName)
            // getIdentifier returns 0 when no such drawable exists
            if (found != 0)
                result = found
        } catch (ex: Exception) {
        }
        return result
    }
}
