/*
 * Fragment that hosts a DayActivityChartLayoutView and passes it a file path and an auto-refresh
 * flag. newInstance stores both values in the arguments Bundle, and onCreate reads them back.
 * onCreateView then builds the view, hands the values over inside a coroutine, and forwards card
 * clicks to onCardClickListener.
 */
package ca.norvatro.gsfmobile.dayActivityChart

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class DayActivityChartFragment : Fragment() {
    // Created in onCreateView.
    private lateinit var _dayActivityChartLayoutView: DayActivityChartLayoutView

    private var _filePath: String? = null

    var filePath: String?
        get() = _filePath
        private set(value) {
            _filePath = value
        }

    private var _autoRefresh: Boolean = false

    var onCardClickListener: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // getString returns null when no path was stored, and in that case onCreateView passes
            // neither the path nor the auto-refresh flag to the view.
            _filePath = it.getString(FILE_PATH_PARAM)
            _autoRefresh = it.getBoolean(AUTO_REFRESH_PARAM)
        }
    }

    /**
     * Call this only after onCreateView has run, because before then the lateinit view is unset
     * and accessing it throws.
     */
    suspend fun refresh() {
        _dayActivityChartLayoutView.refresh()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Build the chart view for this fragment

        _dayActivityChartLayoutView = DayActivityChartLayoutView(requireContext())

        // Both setters run in lifecycleScope, so they finish after onCreateView has returned and
        // are cancelled if the lifecycle ends first. Auto-refresh is set before the path.
        _filePath?.let { currentFilePath ->
            lifecycleScope.launch {
                _dayActivityChartLayoutView.setAutoRefresh(_autoRefresh)
                _dayActivityChartLayoutView.setFilePath(currentFilePath)
            }
        }

        // The listener property is read on each click, so it can be assigned after the view has
        // been created.
        _dayActivityChartLayoutView.setOnCardClickListener {
            onCardClickListener?.invoke()
        }

        return _dayActivityChartLayoutView
    }

    companion object {
        private const val FILE_PATH_PARAM = "FILE_PATH"
        private const val AUTO_REFRESH_PARAM = "AUTO_REFRESH"

        @JvmStatic
        fun newInstance(filePath: String, autoRefresh: Boolean = false) =
            DayActivityChartFragment().apply {
                arguments = Bundle().apply {
                    putString(FILE_PATH_PARAM, filePath)
                    putBoolean(AUTO_REFRESH_PARAM, autoRefresh)
                }
            }
    }
}
