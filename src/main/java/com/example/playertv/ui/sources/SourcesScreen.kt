/*
 * The SOURCES page: a form that adds or edits an Xtream source (its login checked first) or an M3U
 * source (a playlist URL or a local playlist file), and the saved sources as the repository
 * observes them, each with Edit, Enable and Delete (after a confirmation).
 */
package com.example.playertv.ui.sources

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.playertv.data.iptv.IptvService
import com.example.playertv.data.repository.IptvSourceRepository
import com.example.playertv.data.repository.IptvSourceRepository.Companion.TYPE_M3U
import com.example.playertv.data.repository.IptvSourceRepository.Companion.TYPE_XTREAM
import com.example.playertv.data.repository.SavedIptvSource
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

@Composable
fun SourcesScreen(repository: IptvSourceRepository, iptvService: IptvService) {
    val sources by remember(repository) { repository.observeSources() }.collectAsState(initial = emptyList())
    val scope = rememberCoroutineScope()
    val activeDeletingSource = remember { mutableStateOf<SavedIptvSource?>(null) }
    var editing by remember { mutableStateOf<SavedIptvSource?>(null) }
    var type by remember { mutableStateOf(TYPE_XTREAM) }
    var name by remember { mutableStateOf("") }
    var url by remember { mutableStateOf("") }
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var localPath by remember { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }

    fun clearForm() {
        editing = null
        name = ""; url = ""; username = ""; password = ""; localPath = ""
    }

    val populateEditForm: (SavedIptvSource) -> Unit = { source ->
        editing = source
        type = source.type
        name = source.name
        url = source.url
        username = source.username.orEmpty()
        password = source.password.orEmpty()
        localPath = source.localPlaylistPath.orEmpty()
        message = null
    }

    fun save() {
        val id = editing?.id
        val cleanUrl = url.trim()
        val cleanUser = username.trim()
        val cleanPass = password.trim()
        busy = true
        message = null
        scope.launch {
            try {
                if (type == TYPE_XTREAM) {
                    ValidateCredentialsTask(iptvService, cleanUrl, cleanUser, cleanPass)()
                    if (id == null) repository.addXtreamSource(name, cleanUrl, cleanUser, cleanPass)
                    else repository.updateXtreamSource(id, name, cleanUrl, cleanUser, cleanPass)
                } else {
                    if (id == null) repository.addM3uSource(name, cleanUrl, localPath)
                    else repository.updateM3uSource(id, name, cleanUrl, localPath)
                }
                clearForm()
                message = "Source saved"
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                message = e.message ?: "The source could not be saved."
            } finally {
                busy = false
            }
        }
    }

    Column(Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState())) {
        if (editing == null) Row {
            TextButton(onClick = { type = TYPE_XTREAM }) { Text("Xtream") }
            TextButton(onClick = { type = TYPE_M3U }) { Text("M3U") }
        }
        OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("Name") }, singleLine = true)
        if (type == TYPE_XTREAM) {
            OutlinedTextField(value = url, onValueChange = { url = it }, label = { Text("Server address") }, singleLine = true)
            OutlinedTextField(value = username, onValueChange = { username = it }, label = { Text("Username") }, singleLine = true)
            OutlinedTextField(value = password, onValueChange = { password = it }, label = { Text("Password") }, singleLine = true)
        } else {
            OutlinedTextField(value = url, onValueChange = { url = it }, label = { Text("Playlist URL") }, singleLine = true)
            OutlinedTextField(value = localPath, onValueChange = { localPath = it }, label = { Text("Local playlist file") }, singleLine = true)
        }
        Row {
            Button(enabled = !busy, onClick = ::save) { Text(if (editing == null) "Add source" else "Save changes") }
            if (editing != null) TextButton(onClick = ::clearForm) { Text("Cancel") }
        }
        message?.let { Text(it, color = MaterialTheme.colorScheme.primary) }

        sources.forEach { source ->
            Row(Modifier.padding(top = 8.dp)) {
                Text("${source.name} · ${source.type} · ${if (source.enabled) "Enabled" else "Disabled"}", Modifier.padding(12.dp), color = MaterialTheme.colorScheme.onBackground)
                TextButton(onClick = PopulateEditClick(populateEditForm, source)) { Text("Edit") }
                if (!source.enabled) TextButton(onClick = EnableSourceClick(scope, repository, source)) { Text("Enable") }
                TextButton(onClick = DeleteConfirmClick(source, activeDeletingSource)) { Text("Delete") }
            }
        }
    }

    activeDeletingSource.value?.let { source ->
        AlertDialog(
            onDismissRequest = { activeDeletingSource.value = null },
            title = { Text("Delete source") },
            text = { Text("Delete ${source.name}?") },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        DeleteSourceTask(repository, source)()
                        activeDeletingSource.value = null
                        if (editing?.id == source.id) clearForm()
                    }
                }) { Text("Confirm delete") }
            },
            dismissButton = { TextButton(onClick = { activeDeletingSource.value = null }) { Text("Keep") } }
        )
    }
}
