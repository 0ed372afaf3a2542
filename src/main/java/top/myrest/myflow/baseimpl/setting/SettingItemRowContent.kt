/*
 * Draws the content of one settings row: a 20dp icon, the item's name, and, when plugin info
 * exists for the item's key, a small coloured dot showing that plugin's state. All three sit in a
 * row that is vertically centred, starts at the left and is inset 16dp.
 */
package top.myrest.myflow.baseimpl.setting

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import top.myrest.myflow.component.Composes
import top.myrest.myflow.enumeration.PluginState
import top.myrest.myflow.plugin.Plugins

class SettingItemRowContent(private val item: SettingKey) : @Composable (BoxScope, Boolean) -> Unit {
    @Composable
    override fun invoke(scope: BoxScope, hover: Boolean) {
        scope.run {
            Row(
                modifier = Modifier.fillMaxSize().padding(start = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // The logo is resolved from the key and logo, with null as the second argument.
                // The first element of the result goes to getPainter, and if that yields null, the
                // bundled logo.png resource is drawn instead.
                Image(
                    painter = (Composes.getPainter(Composes.resolveLogo(item.key, null, item.logo).first)
                        ?: painterResource("logo.png")),
                    contentDescription = "Icon",
                    modifier = Modifier.width(20.dp).height(20.dp)
                )
                // One line with no soft wrap, so a long name is cut with an ellipsis instead of
                // wrapping.
                Text(
                    text = item.name,
                    modifier = Modifier.padding(start = 2.dp),
                    color = MaterialTheme.colors.onSecondary,
                    fontSize = MaterialTheme.typography.h6.fontSize,
                    overflow = TextOverflow.Ellipsis, maxLines = 1, softWrap = false
                )
                // small round dot showing the plugin's state
                Plugins.getInfo(item.key)?.also {
                    // Running maps to green, stopped to red and inactivated to yellow; any other
                    // state shows gray.
                    val color = when (it.state) {
                        PluginState.RUNNING -> Color.Green
                        PluginState.STOPPED -> Color.Red
                        PluginState.INACTIVATED -> Color.Yellow
                        else -> Color.Gray
                    }
                    // The 6dp box is clipped to a circle before the background is applied, so only
                    // a round dot is painted, 4dp after the name.
                    Box(
                        modifier = Modifier.padding(start = 4.dp).height(6.dp).width(6.dp)
                            .clip(CircleShape).background(color)
                    )
                }
            }
        }
    }
}
