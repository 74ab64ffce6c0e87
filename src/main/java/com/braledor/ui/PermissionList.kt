/*
 * Renders a card that lists every permission the floating YouTube icon needs, each with its
 * current state and a button to grant it. PermissionList walks all RequiredPermission entries and
 * has PermissionRow draw each one. A permission counts as allowed when it is absent from the
 * missing set of the given OverlayPermissions. Taps go back through onGrant with the tapped
 * permission, so the caller decides which settings screen to open.
 */
package com.braledor.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.braledor.overlay.OverlayPermissions
import com.braledor.overlay.RequiredPermission

@Composable
fun PermissionList(
    permissions: OverlayPermissions,
    onGrant: (RequiredPermission) -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.secondaryContainer,
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(
                text = "Floating icon on YouTube",
                style = MaterialTheme.typography.titleSmall,
            )
            // Iterates all entries, not only the missing ones, so granted permissions still
            // appear, labelled Allowed and offering a Settings button.
            RequiredPermission.entries.forEach { permission ->
                PermissionRow(
                    permission = permission,
                    allowed = permission !in permissions.missing,
                    onGrant = { onGrant(permission) },
                )
            }
        }
    }
}

@Composable
private fun PermissionRow(
    permission: RequiredPermission,
    allowed: Boolean,
    onGrant: () -> Unit,
) {
    // The when is used as an expression over an enum, so it must be exhaustive. Adding a
    // RequiredPermission entry therefore fails to compile until it gets a title and description
    // here.
    val (title, description) = when (permission) {
        RequiredPermission.DRAW_OVER_APPS ->
            "Display over other apps" to "Shows the icon on top of YouTube."
        RequiredPermission.NOTIFICATION_ACCESS ->
            "Notification access" to "Reads only what the YouTube app is playing."
    }
    Column {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Weight 1f gives the text column all width left after the button, keeping the button
            // at the row's end whatever the text length.
            Column(modifier = Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.bodyMedium)
                Text(
                    if (allowed) "Allowed" else "Not allowed",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            FilledTonalButton(
                onClick = onGrant,
                colors = ButtonDefaults.filledTonalButtonColors(
                    containerColor = MaterialTheme.colorScheme.surface,
                ),
                contentPadding = PaddingValues(horizontal = 12.dp),
            ) {
                // The button shows in both states; only its label changes, and the same onGrant
                // callback runs either way.
                ButtonLabel(if (allowed) "Settings" else "Allow")
            }
        }
        Text(
            description,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The restricted-settings hint shows only for notification access, and only while it is
        // still not allowed.
        if (permission == RequiredPermission.NOTIFICATION_ACCESS && !allowed) {
            Text(
                "Switch greyed out? App info > ⋮ menu > Allow restricted settings.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
