/*
 * Collects a PIN code in one text field and passes it to onSubmit when Continue is pressed;
 * nothing else is kept or checked here.
 */
package com.brarerex.parents

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/**
 * Asks for the school's 6-digit PIN code and hands it on; whether it links is decided by the
 * caller, which keeps the gate up when it doesn't.
 */
@Composable
fun PinCodeGateScreen(initialPin: String, onSubmit: (String) -> Unit) {
    // Keyed on initialPin: a different initialPin resets the field to it, while the same one keeps
    // the user's edits across recomposition and configuration changes.
    var pin by rememberSaveable(initialPin) { mutableStateOf(initialPin) }
    Surface(Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .systemBarsPadding()
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("Enter your school's PIN code", style = MaterialTheme.typography.headlineSmall)
            // KeyboardType.Number only picks the soft keyboard; letters, spaces and any length can
            // still be entered.
            OutlinedTextField(
                value = pin,
                onValueChange = { pin = it },
                label = { Text("PIN code") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            // The text goes to onSubmit exactly as typed, with no trimming or length check, and
            // can be submitted repeatedly; any validation is up to the caller.
            Button(onClick = { onSubmit(pin) }, modifier = Modifier.fillMaxWidth()) { Text("Continue") }
        }
    }
}
