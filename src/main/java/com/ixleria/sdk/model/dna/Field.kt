/*
 * Names one input field the form shows, such as pan.
 */
package com.ixleria.sdk.model.dna

data class Field(val name: String)
