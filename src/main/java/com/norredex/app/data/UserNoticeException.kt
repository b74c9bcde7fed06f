package com.norredex.app.data

/**
 * Exception carrying a [UserNotice]; its message is the notice's message.
 */
class UserNoticeException(val notice: UserNotice) : Exception(notice.message)
