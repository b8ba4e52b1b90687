package com.zenvalin.aprsclient

import android.content.Context
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout

// The forms of the UiHelpers.kt helpers that would clash with them there: the button stylers as
// extensions, and lp/fp with the context passed as an argument.

fun Button.styleButton() = UiHelpers.styleButton(this)
fun Button.stylePrimaryButton() = UiHelpers.styleButton(this)
fun Button.styleConfirmButton() = UiHelpers.styleConfirmButton(this)
fun Button.styleSecondaryButton() = UiHelpers.styleCancelButton(this)
fun Button.styleCancelButton() = UiHelpers.styleCancelButton(this)

fun lp(ctx: Context, width: Int, height: Int): LinearLayout.LayoutParams = ctx.lp(width, height)

fun fp(ctx: Context): FrameLayout.LayoutParams = ctx.fp()
