/*
 * Builds a scrollable, full-screen disclaimer page for ALIN TV in English or French, chosen by a
 * single flag passed by the caller. Every visible string, including the six numbered heading and
 * body sections, is picked from that flag at composition time, so recomposing with a different
 * value swaps the whole page language at once. The screen keeps no state of its own beyond its
 * scroll position. Leaving it is left entirely to the caller through the back callback.
 */
package com.example.playertv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A palette private to this file, so changing a value here restyles only this screen;
 * DisclaimerPurple is always drawn with reduced alpha as a tint, while DisclaimerLightPurple is
 * used at full strength for accent text.
 */
private val DisclaimerBackground = Color(0xFF080711)
private val DisclaimerSurface = Color(0xFF151222)
private val DisclaimerPurple = Color(0xFF9657F6)
private val DisclaimerLightPurple = Color(0xFFBD91FF)
private val DisclaimerText = Color(0xFFF7F4FF)
private val DisclaimerMuted = Color(0xFFA7A0B8)

/**
 * onBack is called only when the back button is tapped; isFrench defaults to false, so callers
 * that omit it get the English page.
 */
@Composable
fun DisclaimerScreen(
    onBack: () -> Unit,
    isFrench: Boolean = false,
) {
    val title = if (isFrench) "Avertissement" else "Disclaimer"
    val subtitle =
        if (isFrench) {
            "Informations importantes concernant l'utilisation d'ALIN TV"
        } else {
            "Important information about using ALIN TV"
        }
    // Each entry pairs a heading with its body text, and list order sets the badge numbers. Both
    // language lists hold six entries in matching order, so the same section keeps the same number
    // in either language.
    val sections =
        if (isFrench) {
            listOf(
                "Nature de l'application" to "ALIN TV est uniquement un lecteur multimédia IPTV. L'application ne fournit, n'héberge, ne vend, ne promeut et ne distribue aucune chaîne de télévision, aucun film, aucune série, aucune playlist ni aucun abonnement IPTV.",
                "Responsabilité de l'utilisateur" to "Les utilisateurs sont responsables des playlists, URL, identifiants et sources de streaming qu'ils ajoutent ou utilisent dans l'application. Ils doivent s'assurer qu'ils disposent des droits et autorisations nécessaires pour accéder aux contenus.",
                "Contenus de tiers" to "ALIN TV ne contrôle pas les sources externes et ne garantit pas leur disponibilité, leur qualité, leur exactitude ou leur légalité. Ces sources sont indépendantes de l'application.",
                "Droits d'auteur" to "Les utilisateurs ne doivent pas utiliser ALIN TV pour accéder à des contenus protégés, les enregistrer, les télécharger ou les distribuer sans autorisation légale. Le développeur n'autorise ni n'encourage les atteintes aux droits d'auteur.",
                "Limitation de responsabilité" to "Dans les limites autorisées par la législation applicable, le développeur ne peut être tenu responsable des contenus, services ou sources fournis par des tiers, ni de l'utilisation illégale de l'application par les utilisateurs.",
                "Acceptation" to "En utilisant ALIN TV, vous reconnaissez avoir lu cet avertissement et comprendre que vous êtes responsable de votre utilisation de l'application et des sources que vous choisissez. Si vous n'acceptez pas ces conditions, veuillez cesser d'utiliser l'application.",
            )
        } else {
            listOf(
                "Application Purpose" to "ALIN TV is an IPTV media player only. It does not provide, host, sell, promote, or distribute any television channels, movies, series, playlists, or IPTV subscriptions.",
                "User Responsibility" to "Users are responsible for the playlists, URLs, credentials, and streaming sources they add to or use through the application. Users must ensure they have the necessary rights and permissions to access the content.",
                "Third-Party Content" to "ALIN TV does not control external sources and does not guarantee their availability, quality, accuracy, or legality. These sources are independent of the application.",
                "Copyright Protection" to "Users must not use ALIN TV to access, record, download, or distribute copyrighted content without proper authorization. The developer does not authorize or encourage copyright infringement.",
                "Limitation of Liability" to "To the extent permitted by applicable law, the developer shall not be held responsible for content, services, or sources provided by third parties, or for unlawful use of the application by users.",
                "Acknowledgment" to "By using ALIN TV, you acknowledge that you have read this disclaimer and understand that you are responsible for your use of the application and the sources you choose. If you do not agree, please discontinue using the application.",
            )
        }

    // Modifier order matters here: background is applied before verticalScroll so it fills the
    // whole viewport, and padding comes after it so the 20dp inset belongs to the scrolled content
    // and moves with it. rememberScrollState keeps the scroll offset across recompositions.
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .background(DisclaimerBackground)
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The button only forwards the tap to onBack; any navigation or back-stack change happens
        // in the caller.
        TextButton(onClick = onBack) {
            Text(
                text = if (isFrench) "← Retour" else "← Back",
                color = DisclaimerLightPurple,
                fontWeight = FontWeight.SemiBold,
            )
        }

        Spacer(modifier = Modifier.height(12.dp))

        // A pill-shaped label whose background is the purple at 15% alpha, so the dark page colour
        // shows through beneath it.
        Surface(
            shape = RoundedCornerShape(16.dp),
            color = DisclaimerPurple.copy(alpha = 0.15f),
        ) {
            Text(
                text = "ALIN TV  •  ${if (isFrench) "LECTEUR IPTV" else "IPTV PLAYER"}",
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 9.dp),
                color = DisclaimerLightPurple,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
            )
        }

        Spacer(modifier = Modifier.height(20.dp))

        Text(
            text = title,
            color = DisclaimerText,
            fontSize = 30.sp,
            fontWeight = FontWeight.Bold,
        )

        Spacer(modifier = Modifier.height(8.dp))

        Text(
            text = subtitle,
            color = DisclaimerMuted,
            fontSize = 14.sp,
            lineHeight = 21.sp,
        )

        Spacer(modifier = Modifier.height(24.dp))

        // The card fills the column width, and its inner column puts 18dp between every child,
        // spacers included.
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(18.dp),
            colors = CardDefaults.cardColors(containerColor = DisclaimerSurface),
        ) {
            Column(
                modifier = Modifier.padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Each Pair is destructured into heading and body; index starts at zero and drives
                // both the badge number and the last-item check below.
                sections.forEachIndexed { index, (heading, body) ->
                    Column(
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Numbered badge for the section
                            Surface(
                                shape = RoundedCornerShape(8.dp),
                                color = DisclaimerPurple.copy(alpha = 0.20f),
                            ) {
                                // The zero-based index is shifted by one, so the first section
                                // shows 1 and the sixth shows 6.
                                Text(
                                    text = (index + 1).toString(),
                                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                                    color = DisclaimerLightPurple,
                                    fontSize = 13.sp,
                                    fontWeight = FontWeight.Bold,
                                )
                            }

                            // The heading sits beside the badge in a Row centred vertically, so
                            // the badge and title line up even though their font sizes differ.
                            Text(
                                text = heading,
                                color = DisclaimerText,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }

                        // The body gets a 23sp line height for 14sp text, wider spacing than the
                        // subtitle's 21sp, which suits the longer paragraphs.
                        Text(
                            text = body,
                            color = DisclaimerMuted,
                            fontSize = 14.sp,
                            lineHeight = 23.sp,
                        )
                    }

                    // The spacer is itself a child of the spacedBy(18.dp) column, so the gap
                    // between two sections becomes 18 + 2 + 18 = 38dp. Skipping it after the last
                    // section avoids adding 2dp plus another 18dp gap at the bottom of the card.
                    if (index != sections.lastIndex) {
                        Spacer(modifier = Modifier.height(2.dp))
                    }
                }
            }
        }

        // This gap separates the card from the closing message.
        Spacer(modifier = Modifier.height(22.dp))

        // fillMaxWidth is needed for TextAlign.Center to centre the text across the screen;
        // without it the text would be only as wide as its content and stay at the column's start.
        Text(
            text = if (isFrench) "Merci d'utiliser ALIN TV." else "Thank you for using ALIN TV.",
            modifier = Modifier.fillMaxWidth(),
            color = DisclaimerLightPurple,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )

        // Together with the column's 20dp padding, this leaves 40dp below the closing message when
        // scrolled to the end, so it is not flush with the bottom edge.
        Spacer(modifier = Modifier.height(20.dp))
    }
}
