package com.norredex.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared static composable contents (labels, icons) used by the work list screen.
internal object ComposableSingletonsWorkListScreenKt {
  /**
   * This has no RowScope receiver, unlike most entries here, so it only fits slots typed as a
   * plain composable. The tint is fixed to white and does not follow the theme.
   */
  internal val `lambda$48594570`: @Composable () -> Unit = {
    NoteIcon(NoteGlyph.Back, tint = Color.White)
  }

  /**
   * Entries with a RowScope receiver are meant for slots whose content runs in a Row scope;
   * changing the receiver type breaks the call site that passes it. This group sets fontSize to
   * 12.sp explicitly, while the later entries inherit size from the surrounding text style.
   */
  internal val `lambda$708220883`: @Composable RowScope.() -> Unit = {
    Text("\uff0b \ud589", fontSize = 12.sp)
  }

  internal val `lambda$401746841`: @Composable RowScope.() -> Unit = {
    Text("Excel \ubd99\uc5ec\ub123\uae30", fontSize = 12.sp)
  }

  internal val `lambda$2112397688`: @Composable RowScope.() -> Unit = {
    Text("\uac00\uc838\uc624\uae30", fontSize = 12.sp)
  }

  internal val `lambda$-471918761`: @Composable RowScope.() -> Unit = {
    Text("Excel \ub0b4\ubcf4\ub0b4\uae30", fontSize = 12.sp)
  }

  internal val `lambda$1238732086`: @Composable RowScope.() -> Unit = {
    Text("\uc0c8\ub85c\uace0\uce68", fontSize = 12.sp)
  }

  internal val `lambda$-1345584363`: @Composable RowScope.() -> Unit = {
    Text("\ud589\u00b7\uc5f4 \uadf8\ub8f9 \ub9cc\ub4e4\uae30", fontSize = 12.sp)
  }

  internal val `lambda$1622492966`: @Composable RowScope.() -> Unit = {
    Text("\uc548\ub0b4", fontSize = 12.sp)
  }

  internal val `lambda$-1526584912`: @Composable RowScope.() -> Unit = {
    Text("\u00d7")
  }

  internal val `lambda$-1355692109`: @Composable RowScope.() -> Unit = {
    Text("\ucd5c\uc2e0 \ubcf4\uae30")
  }

  internal val `lambda$-1787657907`: @Composable RowScope.() -> Unit = {
    Text("\ub9cc\ub4e4\uae30")
  }

  internal val `lambda$541322635`: @Composable RowScope.() -> Unit = {
    Text("\ucde8\uc18c")
  }

  internal val `lambda$10330421`: @Composable () -> Unit = {
    Text("\uadf8\ub8f9 \uc774\ub984")
  }

  internal val `lambda$1947639271`: @Composable RowScope.() -> Unit = {
    Text("\ubd99\uc5ec\ub123\uae30")
  }

  /**
   * The string is identical to the one at 61, but this is a separate instance, so editing one
   * label leaves the other call site untouched.
   */
  internal val `lambda$2017287145`: @Composable RowScope.() -> Unit = {
    Text("\ucde8\uc18c")
  }

  internal val `lambda$-1363598482`: @Composable () -> Unit = {
    Text("Excel \ubd99\uc5ec\ub123\uae30")
  }

  internal val `lambda$404122851`: @Composable () -> Unit = {
    Text("\uc2dc\uc791 \ud589")
  }

  internal val `lambda$-1997981542`: @Composable () -> Unit = {
    Text("\uc2dc\uc791 \uc5f4 \ubc88\ud638")
  }

  internal val `lambda$2016014672`: @Composable RowScope.() -> Unit = {
    Text("\uc644\ub8cc")
  }

  internal val `lambda$-1807666921`: @Composable () -> Unit = {
    Text("\uc791\uc5c5\uac12 \uc5f4 \ud3b8\uc9d1")
  }

  internal val `lambda$-1332230552`: @Composable () -> Unit = {
    Text("\uc5f4 \uc774\ub984 \u00b7 \uc81c\ubaa9\ubd80\ud130 \ubd99\uc5ec\ub123\uae30")
  }

  internal val `lambda$-1954176064`: @Composable RowScope.() -> Unit = {
    Text("\uc5f4 \uc81c\ubaa9\ubd80\ud130 \ubd99\uc5ec\ub123\uae30")
  }

  internal val `lambda$-115336050`: @Composable RowScope.() -> Unit = {
    Text("\ucd5c\uc2e0 \ub0b4\uc6a9\uc73c\ub85c \ubcc0\uacbd")
  }

  internal val `lambda$-1903205872`: @Composable RowScope.() -> Unit = {
    Text("\uacc4\uc18d \uc791\uc131")
  }

  internal val `lambda$355949653`: @Composable () -> Unit = {
    Text("\ucd5c\uc2e0 \uc791\uc5c5\uac12 \uac00\uc838\uc624\uae30")
  }

  internal val `lambda$-537985258`: @Composable () -> Unit = {
    Text("\uc800\uc7a5\ud558\uc9c0 \uc54a\uc740 \ubcc0\uacbd\uc0ac\ud56d\uc744 \ucde8\uc18c\ud558\uace0 \ub2e4\ub978 \uae30\uae30\uc5d0\uc11c \uc800\uc7a5\ud55c \ucd5c\uc2e0 \ub0b4\uc6a9\uc73c\ub85c \ubc14\uafb8\uc2dc\uaca0\uc2b5\ub2c8\uae4c?")
  }

  internal val `lambda$966472237`: @Composable RowScope.() -> Unit = {
    Text("\ub2eb\uae30")
  }

  internal val `lambda$1437757940`: @Composable () -> Unit = {
    Text("\uc791\uc5c5\ubaa9\ub85d \uc548\ub0b4")
  }

  internal val `lambda$2048280524`: @Composable RowScope.() -> Unit = {
    Text("\ud655\uc778")
  }

  internal val `lambda$-1775401069`: @Composable () -> Unit = {
    Text("\uc791\uc5c5\ubaa9\ub85d \uc0ac\uc6a9 \uc548\ub0b4")
  }

  /**
   * heightIn caps the viewport before verticalScroll, so text longer than 380.dp scrolls inside
   * that height. In the reverse order the text itself would be capped at 380.dp and the overflow
   * cut off with nothing to scroll. rememberScrollState keeps the offset across recompositions.
   * The blank-line breaks in the string separate its paragraphs.
   */
  internal val `lambda$1625631316`: @Composable () -> Unit = {
    Text(text = "\uc140\uc744 \ub450 \ubc88 \ub204\ub974\uba74 \ubaa9\ub85d\uc5d0\uc11c \ubc14\ub85c \ud3b8\uc9d1\ud569\ub2c8\ub2e4. \uae38\uac8c \ub204\ub974\uba74 \uc804\uccb4 \uac12\uc744 \ubcf5\uc0ac\ud558\uba70, \uc8fc\uc18c \ud56d\ubaa9\uc740 \uac19\uc740 \ud589\uc758 \uc8fc\uc18c\ub97c \ud569\uccd0 \ubcf5\uc0ac\ud569\ub2c8\ub2e4. \ubc88\ud638\ub97c \ub204\ub974\uba74 \ud589\uc774 \uc120\ud0dd\ub429\ub2c8\ub2e4. \ubc88\ud638\uc758 \ubc30\uacbd\uc0c9\uc740 \ub300\uae30\u00b7\uc9c4\ud589 \uc911\u00b7\uc644\ub8cc\u00b7\uc2e4\ud328 \uc0c1\ud0dc\ub97c \ub098\ud0c0\ub0c5\ub2c8\ub2e4.\n\n\ub9c8\uc6b0\uc2a4\ub85c \ub4dc\ub798\uadf8\ud558\uba74 \ubc94\uc704\ub97c \uc120\ud0dd\ud558\uace0, Shift+\ud074\ub9ad\u00b7\ub4dc\ub798\uadf8\ub294 \uae30\uc900 \uc704\uce58\ubd80\ud130 \ud655\uc7a5\ud569\ub2c8\ub2e4. Ctrl+\ud074\ub9ad\uc740 \ud56d\ubaa9\uc744 \ucd94\uac00\u00b7\ud574\uc81c\ud558\uace0 Ctrl+\ub4dc\ub798\uadf8\ub294 \uae30\uc874 \uc120\ud0dd\uc5d0 \ubc94\uc704\ub97c \ucd94\uac00\ud569\ub2c8\ub2e4. Shift+\ubc29\ud5a5\ud0a4\ub294 \uc120\ud0dd\uc744 \ud655\uc7a5\ud558\uba70 Ctrl+\ubc29\ud5a5\ud0a4\ub294 \uc5f0\uc18d\ub41c \uac12\uc758 \ub05d \ub610\ub294 \ub2e4\uc74c \uac12\uc73c\ub85c \uc774\ub3d9\ud569\ub2c8\ub2e4. Ctrl+Shift+\ubc29\ud5a5\ud0a4\ub294 \uadf8 \uc704\uce58\uae4c\uc9c0 \ubc94\uc704\ub97c \ud655\uc7a5\ud569\ub2c8\ub2e4. \ud734\ub300\ud3f0\uc5d0\uc11c\ub294 \uc0c1\ub2e8 \ub2e4\uc911\uc120\ud0dd\uc744 \ucf1c\uace0 \ud56d\ubaa9\uc744 \ub204\ub974\uc138\uc694. \ubc88\ud638\u00b7\uc5f4 \uc81c\ubaa9\uc744 \uae38\uac8c \ub204\ub974\uac70\ub098 \ub9c8\uc6b0\uc2a4\ub85c \uc6b0\ud074\ub9ad\ud558\uba74 \ubcf5\uc0ac\u00b7\uac12 \ube44\uc6b0\uae30\u00b7\uc0ad\uc81c \ub4f1\uc758 \uc120\ud0dd \uba54\ub274\uac00 \uc5f4\ub9bd\ub2c8\ub2e4. \uc120\ud0dd\ud55c \uc140\uc740 \ub2e4\uc911\uc120\ud0dd \uc0c1\ud0dc\uc5d0\uc11c \uae38\uac8c \ub20c\ub7ec \uba54\ub274\ub97c \uc5fd\ub2c8\ub2e4.\n\nExcel \ubd99\uc5ec\ub123\uae30\uc5d0\uc11c \uc2dc\uc791 \ud589\u00b7\uc5f4\uc744 \uc9c0\uc815\ud558\uc138\uc694. \uc5f4 \uc81c\ubaa9\ubd80\ud130 \ubcf5\uc0ac\ud588\ub2e4\uba74 \uccab \ud589\uc744 \uc5f4 \uc81c\ubaa9\uc73c\ub85c \uc0ac\uc6a9\uc744 \uccb4\ud06c\ud558\uc138\uc694. \uac00\ub85c\ub85c \ubc00\uba74 \ub098\uba38\uc9c0 \uc5f4\uc774 \ubcf4\uc785\ub2c8\ub2e4. \uc81c\ubaa9 \ubaa8\uc11c\ub9ac\ub97c \ub04c\uba74 \ub108\ube44\ub97c \uc870\uc808\ud558\uace0 \ub450 \ubc88 \ub204\ub974\uba74 \ub0b4\uc6a9\uc5d0 \ub9de\ucda5\ub2c8\ub2e4.\n\n\uc800\uc7a5\ud55c \ubaa9\ub85d\uc740 MacroFlow \ubaa9\ub85d \ud0ed\uc5d0\uc11c \uac19\uc740 \uacc4\uc815\uc73c\ub85c \uc5f0\uacb0\ud569\ub2c8\ub2e4. \uc2e4\ud589\ucde8\uc18c\u00b7\ub2e4\uc2dc\uc2e4\ud589\uc740 \ud604\uc7ac \ub178\ud2b8\uc758 \ud3b8\uc9d1 \ub0b4\uc6a9\uc744 \ub418\ub3cc\ub9ac\uba70, \ubcc0\uacbd\uc0ac\ud56d\uc740 \uc800\uc7a5\ud574\uc57c \uacc4\uc815\uc5d0 \ubc18\uc601\ub429\ub2c8\ub2e4.",
      modifier = Modifier.heightIn(max = 380.dp).verticalScroll(rememberScrollState())
    )
  }

  /**
   * This is a third copy of the same string as 61 and 73, owned by its own call site.
   */
  internal val `lambda$-1164878485`: @Composable RowScope.() -> Unit = {
    Text("\ucde8\uc18c")
  }

  internal val `lambda$-693592782`: @Composable () -> Unit = {
    Text("\uac00\uc838\uc62c \uc2dc\ud2b8")
  }
}
