/*
 * Declares the default voice group name as a top-level constant.
 */
package pl.allarix.persistence

const val DEFAULT_VOICE_GROUP_NAME = "Nasza grupa"
