/*
 * Stand-in for the one part of androidx.tv:tv-material that the app uses: the opt-in marker
 * ExperimentalTvMaterial3Api (Maven Central does not serve tv-material). It marks nothing else.
 */
package androidx.tv.material3

@RequiresOptIn(message = "This TV Material API is experimental.")
@Retention(AnnotationRetention.BINARY)
annotation class ExperimentalTvMaterial3Api
