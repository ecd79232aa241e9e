/*
 * Names the optional features a tool panel can report through feature().
 */
package ly.img.android

enum class Feature { AUDIO }
