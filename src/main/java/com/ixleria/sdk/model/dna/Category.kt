/*
 * Holds one payment category: its application, label and accepted brands.
 */
package com.ixleria.sdk.model.dna

import com.ixleria.sdk.model.enum_.AppId

data class Category(val appId: AppId, val label: String, val brands: List<String>)
