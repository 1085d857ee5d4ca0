/*
 * Lists the application kinds a category can have; only CARD exists.
 */
package com.ixleria.sdk.model.enum_

enum class AppId {
    CARD
}
