/*
 * The rules the profile jobs rest on, through the app's own ProfileRepository, ProfileManager and
 * Room database: one default profile at a time, the active profile can't be deleted from the
 * picker's manager, a settings row is made on first read, and migrations keep the rows.
 */
package com.example.playertv.data.database

import android.content.Context
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory
import com.example.playertv.AppHost
import com.example.playertv.data.repository.ProfileRepository
import com.example.playertv.profiles.ProfileManager
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ProfileRulesTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Before fun freshProcess() = AppHost.freshProcess()

    private suspend fun defaults(): List<String> =
        IptvDatabase.getInstance(context).profileDao().observeProfiles().first().filter { it.isDefault }.map { it.name }

    @Test
    fun oneDefaultProfileAtATime() = runBlocking {
        val repository = ProfileRepository.getInstance(context)
        val main = repository.getActiveProfile()
        val kids = repository.createProfile("Kids")
        assertEquals(listOf("Main Profile"), defaults())

        assertTrue(repository.setDefaultProfile(kids.id))
        assertEquals(listOf("Kids"), defaults())
        assertEquals(kids.id, repository.getActiveProfile().id)

        // The picker's manager makes its selection the default too.
        assertTrue(ProfileManager(context).selectProfile(main))
        assertEquals(listOf("Main Profile"), defaults())

        // Deleting the default hands it on to a surviving profile; the last one stays.
        assertTrue(IptvDatabase.getInstance(context).profileDao().deleteProfileSafely(main.id))
        assertEquals(listOf("Kids"), defaults())
        assertFalse(repository.deleteProfile(kids.id))
    }

    @Test
    fun theActiveProfileCannotBeDeleted() = runBlocking {
        val manager = ProfileManager(context)
        val kids = manager.createProfile("Kids")
        assertFalse(manager.deleteProfile(manager.activeProfile.id))
        assertNotNull(IptvDatabase.getInstance(context).profileDao().getProfile(manager.activeProfile.id))
        assertTrue(manager.deleteProfile(kids.id))
    }

    @Test
    fun settingsRowIsCreatedOnFirstRead() = runBlocking {
        val dao = IptvDatabase.getInstance(context).profileDao()
        val id = dao.insertProfile(ProfileEntity(name = "Guest"))
        assertNull(dao.getSettings(id))
        assertEquals("ar,en,fr", ProfileRepository.getInstance(context).getSettings(id).preferredSubtitleLanguages)
        assertNotNull(dao.getSettings(id))
        assertTrue(runCatching { ProfileRepository.getInstance(context).getSettings(id + 1) }.exceptionOrNull() is IllegalArgumentException)
    }

    @Test
    fun migrationFrom1Through3KeepsSources() = runBlocking {
        // Version 1 held the sources alone; Room runs 1→2→3 on open.
        openAt(1) { }
        assertEquals(listOf("Old source"), IptvDatabase.getInstance(context).iptvSourceDao().getSourcesList().map { it.name })
        assertEquals("Main Profile", ProfileRepository.getInstance(context).getActiveProfile().name)
    }

    @Test
    fun migrationFrom2To3KeepsProfilesAndSettings() = runBlocking {
        // A version-2 file with a profile and its settings: 2→3 keeps them and fills the new columns.
        openAt(2) { db ->
            IptvDatabase.MIGRATION_1_2.migrate(db)
            db.execSQL("INSERT INTO profiles (id, name, isDefault, createdAt, updatedAt) VALUES (7, 'Anna', 1, 1, 1)")
            db.execSQL("INSERT INTO profile_settings (profileId, language, theme, autoplay, showAdultContent, updatedAt) VALUES (7, 'fr', 'dark', 0, 0, 1)")
        }
        val database = IptvDatabase.getInstance(context)
        assertEquals("Anna", database.profileDao().getDefaultProfile()?.name)
        val settings = database.profileDao().getSettings(7)!!
        assertEquals(listOf("fr", "ar,en,fr"), listOf(settings.language, settings.preferredSubtitleLanguages))
        assertEquals(listOf("Old source"), database.iptvSourceDao().getSourcesList().map { it.name })
    }

    /** Writes the app's database file at [version]: version 1's sources table with one row, then [upgrade] for later versions. */
    private fun openAt(version: Int, upgrade: (SupportSQLiteDatabase) -> Unit) {
        val callback = object : SupportSQLiteOpenHelper.Callback(version) {
            override fun onCreate(db: SupportSQLiteDatabase) {
                db.execSQL("CREATE TABLE IF NOT EXISTS `iptv_sources` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `type` TEXT NOT NULL, `encryptedUrl` TEXT NOT NULL, `encryptedUsername` TEXT, `encryptedPassword` TEXT, `localPlaylistPath` TEXT, `enabled` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_iptv_sources_name` ON `iptv_sources` (`name`)")
                db.execSQL("INSERT INTO iptv_sources (name, type, encryptedUrl, enabled, createdAt, updatedAt) VALUES ('Old source', 'M3U', 'x', 1, 1, 1)")
                if (version > 1) upgrade(db)
            }
            override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
        }
        val config = SupportSQLiteOpenHelper.Configuration.builder(context).name(NAME).callback(callback).build()
        FrameworkSQLiteOpenHelperFactory().create(config).apply { writableDatabase; close() }
    }

    private companion object {
        const val NAME = "alin_tv_database"
    }
}
