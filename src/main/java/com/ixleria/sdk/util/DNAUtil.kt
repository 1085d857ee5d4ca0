/*
 * Collects every brand named by any category once, in first-seen order.
 */
package com.ixleria.sdk.util

import com.ixleria.sdk.model.dna.DNA

object DNAUtil {

    fun getBrandNameList(dna: DNA): List<String> = dna.categoryList.flatMap { it.brands }.distinct()
}
