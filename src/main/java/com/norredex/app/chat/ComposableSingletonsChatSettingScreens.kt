/*
 * Holds composable lambdas for the chat setting screens, built once when the object initializes
 * and shared by every caller. Each wraps a block with composableLambdaInstance under a fixed
 * integer key, with tracking turned off, and is cast to the shape Compose invokes: a Composer plus
 * an Int of change flags, with a RowScope receiver added for row slots.
 */
package com.norredex.app.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared composable lambdas used by the chat setting screens.
object ComposableSingletonsChatSettingScreens {

    /**
     * Renders nothing, for a slot that must get content but should stay blank.
     */
    internal val emptyContent: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1915860932,
        false,
        @Composable {}
    ) as Function2<Composer, Int, Unit>

    /**
     * The Korean text means peer ID.
     */
    internal val peerIdLabel: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -389305700,
        false,
        @Composable { Text(text = "상대 아이디") }
    ) as Function2<Composer, Int, Unit>

    /**
     * Ignores its RowScope receiver and shows the Korean word for reject.
     */
    internal val rejectButton: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        1062423961,
        false,
        @Composable { _: RowScope -> Text(text = "거절") }
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Shows the Korean word for accept.
     */
    internal val acceptButton: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1608576186,
        false,
        @Composable { _: RowScope -> Text(text = "수락") }
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Also renders nothing, but it is its own instance with its own key, separate from
     * emptyContent.
     */
    internal val emptySlotContent: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1281824160,
        false,
        @Composable {}
    ) as Function2<Composer, Int, Unit>

    /**
     * Shows the Korean word for save.
     */
    internal val saveButton: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        1699470035,
        false,
        @Composable { _: RowScope -> Text(text = "저장") }
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * The Korean label reads device registration and receive code.
     */
    internal val deviceRegistrationReceiveCodeButton: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -239871397,
        false,
        @Composable { _: RowScope -> Text(text = "기기 등록·수신 코드") }
    ) as Function3<RowScope, Composer, Int, Unit>
}
