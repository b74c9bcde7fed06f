package com.norredex.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each lambda is built once and shared, so a slot receives the same instance on every
 * recomposition.
 */
object ComposableSingletonsAdminScreens {
    internal val confirmEmailTitle = @Composable {
        Text("첫 단말기 이메일 확인")
    }

    internal val adminEmailLabel = @Composable {
        Text("관리자 이메일")
    }

    /**
     * The RowScope receiver matches button content slots, while the receiver-less lambdas fit
     * label and title slots.
     */
    internal val otherAccountLoginButton: @Composable RowScope.() -> Unit = {
        Text("다른 계정으로 로그인")
    }

    internal val emailVerificationCodeLabel = @Composable {
        Text("메일의 인증번호")
    }

    internal val reenterEmailButton: @Composable RowScope.() -> Unit = {
        Text("이메일 주소 다시 입력")
    }

    internal val loginWithOtherAccount: @Composable RowScope.() -> Unit = {
        Text("다른 계정으로 로그인")
    }

    internal val backToNoteButton: @Composable RowScope.() -> Unit = {
        Text("노트로 돌아가기")
    }

    internal val refreshOutlinedButton: @Composable RowScope.() -> Unit = {
        Text("새로고침")
    }

    internal val idLabel = @Composable {
        Text("아이디")
    }

    internal val resetInputButton: @Composable RowScope.() -> Unit = {
        Text("입력 초기화")
    }

    internal val prepareProcessingButton: @Composable RowScope.() -> Unit = {
        Text("처리 준비")
    }

    internal val rejectOutlinedButton: @Composable RowScope.() -> Unit = {
        Text("반려")
    }

    internal val changePasswordButton: @Composable RowScope.() -> Unit = {
        Text("비밀번호 변경")
    }
}
