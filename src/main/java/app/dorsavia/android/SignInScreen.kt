/*
 * Renders the sign-in and create-account form, which switches between its two modes through one
 * remembered flag. signInAction and signUpAction adapt NativeViewModel's methods to the plain
 * function types SignInScreen takes, so the screen never touches the view model. Field values live
 * in remembered state, and the caller supplies the error text shown under the fields.
 */
package app.dorsavia.android

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

/**
 * Forwards to model.signIn unchanged: no trimming or checks happen between the form and the view
 * model.
 */
internal fun signInAction(model: NativeViewModel): (String, String) -> Unit =
    { email, password -> model.signIn(email, password) }

internal fun signUpAction(model: NativeViewModel): (String, String, String) -> Unit =
    { name, email, password -> model.signUp(name, email, password) }

@Composable
fun SignInScreen(
    error: String?,
    onSignIn: (String, String) -> Unit,
    onSignUp: (String, String, String) -> Unit
) {
    // false means sign-in mode, so the first frame shows Sign in as the main button and Create
    // account as the switch.
    val creating = remember { mutableStateOf(false) }
    // Email and password survive a switch of mode, so a user who picked the wrong one retypes
    // nothing.
    val name = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    // The column scrolls vertically, so the form stays reachable on a screen too short to hold it.
    // spacedBy with CenterVertically centres it when it fits.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(painterResource(R.drawable.dorsavia_logo), "Dorsavia", Modifier.size(96.dp))
        if (creating.value) {
            // Hidden in sign-in mode but still remembered, so a name typed earlier is sent again
            // if the user switches back to create-account mode.
            OutlinedTextField(name.value, { name.value = it }, Modifier.fillMaxWidth(), label = { Text("Name") }, singleLine = true)
        }
        OutlinedTextField(
            email.value, { email.value = it }, Modifier.fillMaxWidth(),
            label = { Text("Email") }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email)
        )
        // PasswordVisualTransformation masks only what is drawn; password.value, and so the
        // callbacks, receive the text as typed.
        OutlinedTextField(
            password.value, { password.value = it }, Modifier.fillMaxWidth(),
            label = { Text("Password") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password)
        )
        // The same error slot is used in both modes, so a message from one attempt stays visible
        // after the user switches mode.
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Each mode shows the other mode's label as the switch, so every label appears only once
        // on screen.
        if (creating.value) {
            // Empty fields are passed as empty strings; any rejection has to come back through
            // error.
            Button({ onSignUp(name.value, email.value, password.value) }, Modifier.fillMaxWidth()) {
                Text("Create account")
            }
            TextButton({ creating.value = false }) { Text("Sign in") }
        } else {
            // The name field is not read in sign-in mode, even if it holds text.
            Button({ onSignIn(email.value, password.value) }, Modifier.fillMaxWidth()) { Text("Sign in") }
            TextButton({ creating.value = true }) { Text("Create account") }
        }
    }
}
