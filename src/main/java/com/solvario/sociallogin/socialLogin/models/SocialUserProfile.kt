/*
 * Holds a user's name, email and social login ids. When no real email exists, it builds a
 * substitute email from the social id plus a fixed per-network domain suffix.
 */
package com.solvario.sociallogin.socialLogin.models

import android.text.TextUtils

class SocialUserProfile {
     val FB_USER = "fb"
     val GG_USER = "gg"
     val Email_USER = "email"

    var firstName: String = ""
    var lastName: String = ""
        get() {
            if (TextUtils.isEmpty(field)){
                field = ""
            }

            return field
        }
    var email: String = ""
        get() = field
        set(email) {
            field = email
        }

    var socialType: String = ""
    var socialId: String = ""
    var emailVerified: String = "social"
    var token_id: String = ""

    /**
     * An ordinary method, not a constructor: it overwrites three fields on an existing profile.
     */
    fun SocialUserProfile(firstName: String, lastName: String, email: String) {
        this.firstName = firstName
        this.lastName = lastName
        this.email = email
    }

    fun makeSocialEmail(){
        //to make a dummy email if email is unable to fetch
        if (!emailEndsWithSocialId()) {

            var emailDomain = "@google-social.com"
            if (socialType == "fb_id")
                emailDomain = "@facebook-social.com"

            email = socialId+emailDomain

        }

    }

    fun emailEndsWithSocialId(): Boolean {

        if (email.endsWith("@facebook-social.com") || email.endsWith("@google-social.com")){
            return true
        }else{

            return false;
        }

    }


    fun isSocialFb(): Boolean {
        return socialType.equals("fb_id")
    }

    /**
     * Decided by the email suffix, not socialType, so a Google account with a real email returns
     * false.
     */
    fun isSocialGoogle(): Boolean {
            return email.endsWith("@google-social.com")

    }

    fun getRandomToken(): String {

        // Two calls in the same millisecond return the same string.
        return "4295527" + System.currentTimeMillis()
    }

    /**
     * Builds a new fixed Facebook-type profile on each read, copying only token_id from this one.
     */
    val scotsUser: SocialUserProfile
        get() {
            val s = SocialUserProfile()
            s.email = "alex.sample@mail.example"
            s.firstName = "Alex Sample"
            s.lastName = ""
            s.socialId = "10000000000000001"
            s.socialType = "fb_id"
            s.token_id = token_id

            return s
        }
}
