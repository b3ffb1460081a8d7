/*
 * Tests MainScreenViewModel by sending intents through onIntent and reading uiState right
 * afterwards, against a fake repository built on DemoNexCallRepository. An unconfined main
 * dispatcher runs launched work at once, so each assertion sees the result of the intent before
 * it. The rules covered are the hidden endpoint panel, refusing a login with a blank token,
 * logging out only on an auth failure, keeping the contact selection across syncs, clock-label
 * conversion, and a JSON round trip of the preferences.
 */
package cn.veltanix.nexcall.ui.main

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.veltanix.nexcall.data.DemoNexCallRepository
import cn.veltanix.nexcall.data.InMemoryBackendEndpointStore
import cn.veltanix.nexcall.data.NexCallRepository
import cn.veltanix.nexcall.data.SharedPreferencesAuthTokenStore
import cn.veltanix.nexcall.domain.Contact
import cn.veltanix.nexcall.domain.MainDestination
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/** The view model's rules through onIntent, with a fake repository. */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(AndroidJUnit4::class)
class MainScreenViewModelTest {
    private val contactA = Contact("a", "甲", "13800000001", "", "")
    private val contactB = Contact("b", "乙", "13800000002", "", "")
    private val contactC = Contact("c", "丙", "13800000003", "", "")

    /** Contacts come from [synced]; a set [syncError] is thrown by syncContacts. */
    private class FakeRepository(
        var synced: List<Contact>,
        var syncError: Throwable? = null,
    ) : NexCallRepository by DemoNexCallRepository(seedContacts = synced) {
        // Throws the set error if there is one; otherwise returns the current list.
        override suspend fun syncContacts(): List<Contact> = syncError?.let { throw it } ?: synced
    }

    /**
     * A real SharedPreferences store on the Robolectric context, so tokens saved here are what the
     * view model sees.
     */
    private val authStore = SharedPreferencesAuthTokenStore(ApplicationProvider.getApplicationContext())

    /**
     * With an unconfined dispatcher, coroutines the view model starts on Main run inside onIntent
     * before it returns.
     */
    @Before
    fun setUp() = Dispatchers.setMain(UnconfinedTestDispatcher())

    @After
    fun tearDown() = Dispatchers.resetMain()

    @Test
    fun onlyASixthSettingsTapWithinThreeSecondsRevealsTheEndpointPanel() {
        val viewModel = MainScreenViewModel(FakeRepository(listOf(contactA)))
        val tapSettings = { viewModel.onIntent(NexCallIntent.SelectDestination(MainDestination.Settings)) }
        repeat(5) { tapSettings() }
        assertFalse(viewModel.uiState.value.showBackendEndpointSettings)
        // Real sleep, because virtual test time would not move the clock the view model reads.
        Thread.sleep(3_100) // the view model reads the wall clock
        tapSettings()
        assertFalse(viewModel.uiState.value.showBackendEndpointSettings)
        repeat(5) { tapSettings() }
        assertTrue(viewModel.uiState.value.showBackendEndpointSettings)
    }

    @Test
    fun anOkLoginAnswerWithABlankTokenIsRefused() {
        val viewModel = MainScreenViewModel(
            FakeRepository(listOf(contactA)), InMemoryBackendEndpointStore(), authStore,
            authPoster = { _, _ -> """{"ok":true,"data":{"loginName":"demo","authToken":" "}}""" },
        )
        viewModel.onIntent(NexCallIntent.UpdateLoginUsername("demo"))
        viewModel.onIntent(NexCallIntent.UpdateLoginPassword("demo123"))
        viewModel.onIntent(NexCallIntent.SubmitLogin)
        assertEquals("解析响应失败", viewModel.uiState.value.authStatus)
        assertFalse(viewModel.uiState.value.isLoggedIn)
    }

    @Test
    fun onlyAnAuthFailureFromTheRepositoryLogsOut() {
        authStore.save("t-1", "demo", "演示用户", "", "")
        val repository = FakeRepository(listOf(contactA))
        val viewModel = MainScreenViewModel(repository, InMemoryBackendEndpointStore(), authStore)
        repository.syncError = IOException("timeout")
        viewModel.onIntent(NexCallIntent.RefreshContacts)
        assertTrue(viewModel.uiState.value.isLoggedIn)
        repository.syncError = IOException("HTTP 401: 未认证")
        viewModel.onIntent(NexCallIntent.RefreshContacts)
        val state = viewModel.uiState.value
        assertFalse(state.isLoggedIn)
        assertEquals("登录已过期，请重新登录", state.authStatus)
        assertNull(authStore.token())
    }

    @Test
    fun syncedContactsKeepTheSelectionWhileItSurvivesElseMoveToTheFirst() {
        val repository = FakeRepository(listOf(contactA, contactB, contactC))
        val viewModel = MainScreenViewModel(repository)
        viewModel.onIntent(NexCallIntent.AiCallContact(contactB.id))
        repository.synced = listOf(contactC, contactB)
        viewModel.onIntent(NexCallIntent.RefreshContacts)
        assertEquals(contactB.id, viewModel.uiState.value.selectedContactId)
        repository.synced = listOf(contactC)
        viewModel.onIntent(NexCallIntent.RefreshContacts)
        assertEquals(contactC.id, viewModel.uiState.value.selectedContactId)
    }

    @Test
    fun clockLabelsConvertBothWays() {
        // "1:05" gives 65 seconds, while "1:05:00" and "x" both give 0: only minutes:seconds
        // parse, anything else yields 0.
        assertEquals(listOf(65, 0, 0), listOf("1:05".clockToSeconds(), "1:05:00".clockToSeconds(), "x".clockToSeconds()))
        // 3600 seconds become "60:00": minutes are not carried into hours.
        assertEquals(listOf("01:05", "60:00"), listOf(65.toClock(), 3600.toClock()))
    }

    @Test
    fun preferenceSectionsSurviveAJsonRoundTrip() {
        val chosen = defaultPreferenceSections.map { section ->
            section.copy(options = section.options.map { it.copy(isSelected = !it.isSelected) })
        }
        val preferences = DemoNexCallRepository().preferences().copy(openingDisclosure = false, silentDial = true)
        val json = sectionsToJson(chosen, preferences)
        // The JSON is applied to fresh defaults, so everything restored must come from the JSON
        // itself.
        val (sections, restored) = applyPreferencesJson(json, defaultPreferenceSections, DemoNexCallRepository().preferences())
        val selected = { list: List<PreferenceSection> -> list.map { s -> s.options.filter { it.isSelected }.map { it.label } } }
        // Only one call style goes over the wire: the first one chosen.
        assertEquals(selected(chosen).mapIndexed { i, labels -> if (i == 0) labels.take(1) else labels }, selected(sections))
        assertEquals(preferences, restored)
    }
}
