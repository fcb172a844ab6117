package io.moj.mobile.android.motion.data.model

import androidx.annotation.StringRes
import io.moj.mobile.android.motion.R

/**
 * Error codes of the identity server (sign up, forgot password), with the field they belong to and
 * the message shown under it.
 */
enum class AuthServerError(val code: String, val category: Category, @StringRes val res: Int) {
    EMAIL_EXISTS("DuplicateEmail", Category.EMAIL, R.string.reg_error_email_exists),
    INVALID_EMAIL("InvalidEmail", Category.EMAIL, R.string.sign_up_error_invalid_email),
    PHONE_NUMBER_EXISTS("DuplicatePhoneNumber", Category.PHONE, R.string.reg_error_phone_registered_to_another_account),
    INVALID_PHONE_NUMBER("InvalidPhoneNumber", Category.PHONE, R.string.reg_error_phone_invalid),
    INVALID_PASSWORD("PasswordTooShort", Category.PASSWORD, R.string.auth_error_invalid_password),
    EMAIL_OR_PHONE_REQUIRED("EmailOrPhoneRequired", Category.EMAIL_OR_PHONE, R.string.auth_error_email_or_phone_required),
    USER_NOT_FOUND("UserNotFound", Category.EMAIL_OR_PHONE, R.string.auth_error_user_not_found);

    enum class Category { EMAIL, PHONE, EMAIL_OR_PHONE, PASSWORD }

    companion object {
        /** Case-insensitive; null for a missing or unknown code. */
        @JvmStatic
        fun fromCode(code: String?): AuthServerError? = values().firstOrNull { it.code.equals(code, true) }
    }
}
