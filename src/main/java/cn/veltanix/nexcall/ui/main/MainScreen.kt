package cn.veltanix.nexcall.ui.main

import androidx.activity.compose.BackHandler
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation3.runtime.NavKey
import cn.veltanix.nexcall.data.AndroidCallAudioController
import cn.veltanix.nexcall.data.NexCallRepositoryFactory
import cn.veltanix.nexcall.data.SharedPreferencesAuthTokenStore
import cn.veltanix.nexcall.data.SharedPreferencesBackendEndpointStore
import kotlinx.coroutines.delay

@Composable
fun MainScreen(
    onItemClick: (NavKey) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The application context is used because the view model outlives the activity and must not
    // keep an activity context after recreation.
    val context = LocalContext.current.applicationContext
    // This factory runs only when no view model exists yet for this owner, so the stores and
    // repository are built once per view model.
    val viewModel: MainScreenViewModel = viewModel {
        val endpointStore = SharedPreferencesBackendEndpointStore(context)
        val authStore = SharedPreferencesAuthTokenStore(context)
        val repository = NexCallRepositoryFactory.create(
            context = context,
            endpointStore = endpointStore,
            authTokenProvider = { authStore.token() },
        )
        MainScreenViewModel(
            repository = repository,
            backendEndpointStore = endpointStore,
            authTokenStore = authStore,
            autoStart = true,
            callAudioController = AndroidCallAudioController(context),
        )
    }
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        viewModel.onIntent(NexCallIntent.AppResumed)
    }

    NexCallApp(state = state, onIntent = viewModel::onIntent, modifier = modifier)
}

@Composable
internal fun NexCallApp(
    state: NexCallUiState,
    onIntent: (NexCallIntent) -> Unit,
    modifier: Modifier = Modifier,
) {
    var toastMessage by remember { mutableStateOf<String?>(null) }
    // Every system back press goes to the view model, and the default back action never runs here.
    BackHandler {
        onIntent(NexCallIntent.GoBack)
    }
    // Move a new state message into the toast and clear it from the state.
    LaunchedEffect(state.message) {
        val message = state.message
        if (message != null) {
            toastMessage = message
            // Clearing the state message lets an identical message change the key again and show
            // again.
            onIntent(NexCallIntent.DismissMessage)
        }
    }
    // Hide the toast after two seconds.
    LaunchedEffect(toastMessage) {
        if (toastMessage != null) {
            // A new toast message cancels this wait and restarts the two seconds.
            delay(2000L)
            toastMessage = null
        }
    }
    val screen = state.screen
    val isMainTab = screen is NexCallScreen.AiCall || screen is NexCallScreen.Records ||
        screen is NexCallScreen.Contacts || screen is NexCallScreen.Dialer ||
        screen is NexCallScreen.Settings
    Scaffold(
        modifier = modifier,
        bottomBar = {
            nexCallAppBottomBar(isMainTab, state, onIntent)
        },
    ) { innerPadding ->
        nexCallAppContent(screen, state, onIntent, toastMessage, innerPadding)
    }
}
