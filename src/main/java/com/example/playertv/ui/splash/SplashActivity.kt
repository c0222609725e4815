/*
 * Shows the intro screen and then hands off to the main screen. onCreate starts the intro sound,
 * then composes the splash inside the app theme and passes it a completion callback. The activity
 * only leaves through that callback, which starts MainActivity, applies a fade and finishes this
 * activity.
 */
package com.example.playertv.ui.splash

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.example.playertv.MainActivity
import com.example.playertv.ui.theme.PLAYERTVTheme

/**
 * SplashActivity - Cinematic Splash Screen
 *
 * ## What This Activity Does:
 * 1. Plays the intro sound (CinematicSoundPlayer)
 * 2. Displays the animated splash screen (CinematicSplashScreen)
 * 3. When the animation completes, launches MainActivity
 * 4. Destroys itself (finish) so user can't go back
 */
class SplashActivity : ComponentActivity() {

    /**
     * The sound call comes before setContent, so it is triggered before any splash frame is
     * composed.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Start cinematic intro sound
        // This plays simultaneously with the animation
        CinematicSoundPlayer.playIntroSound(this)
        
        setContent {
            // darkTheme is left at its default of true, so the splash always draws with
            // DarkColorScheme.
            PLAYERTVTheme {
                // Show cinematic splash screen
                // When the animation completes, MainActivity is launched
                CinematicSplashScreen(
                    onSplashFinished = {
                        launchMainActivity()
                    }
                )
            }
        }
    }
    
    /**
     * Launch MainActivity and destroy splash screen.
     * 
     * Flags used:
     * - FLAG_ACTIVITY_CLEAR_TOP: Clear any existing activities on top
     * - FLAG_ACTIVITY_NEW_TASK: Start as new task
     * 
     * After startActivity, we call finish() to destroy SplashActivity.
     * This ensures user can't press Back to return to splash.
     */
    private fun launchMainActivity() {
        val intent = Intent(this, MainActivity::class.java).apply {
            // The two flags are combined with a bitwise or into one flags value.
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // overridePendingTransition must follow startActivity directly for the fade to apply to
        // this transition.
        startActivity(intent)
        
        // Smooth transition
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        
        // Destroy splash activity
        finish()
    }
}
