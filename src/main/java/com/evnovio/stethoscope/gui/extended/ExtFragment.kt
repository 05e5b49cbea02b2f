package com.evnovio.stethoscope.gui.extended

import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import com.evnovio.stethoscope.utils.adNoPermissionsShow
import kotlinx.coroutines.delay

open class ExtFragment : Fragment() {
    /**
     * The suspending and blocking variants share these flags, so only one request is in flight at
     * a time.
     */
    @Volatile private var isPermissionRequest = false     // идет процесс проверки разрешение
    private var isPermissionAnswer = false      // результат проверки разрешение
    private var isShowStandardPermission = true // показать разрешение для этой группы разрешении

    //----------------------------------------------------------------------------------------------
    // Запрос разрешении
    suspend fun isRequestPermission(arrayPermission: Array<String>): Boolean {
        // A concurrent caller gets false at once instead of waiting for the running request.
        if (isPermissionRequest) return false       // другой процесс ожидает

        // создать все разрешение которые нужны
        val notGranted: MutableList<String> = mutableListOf()
        for (permission in arrayPermission) {           // пройти по всем разрешении
            val isReqPermission = ActivityCompat.checkSelfPermission(
                requireContext(), permission) != PackageManager.PERMISSION_GRANTED
            // проверить разрешение
            if (isReqPermission) notGranted.add(permission)
        }
        val permissions = notGranted.toTypedArray()
        // An empty input, or one where everything is already granted, returns true without showing
        // a dialog.
        if (permissions.isEmpty()) return true          // нет нового разрешение, можно работать

        // есть новые разрешении
        isPermissionRequest = true
        // The answer arrives in onRequestPermissionsResult, which clears isPermissionRequest and
        // sets isPermissionAnswer.
        requestPermissions(permissions, REQUEST_PERMISSION)        // запрашивает разрешение

        // Polls in 100 ms steps. delay suspends rather than blocks, so the thread stays free to
        // deliver the result.
        while (isPermissionRequest) delay(100L)           // ждем результат

        // результат получен
        isShowStandardPermission = false
        // If no requested permission still allows a rationale, the system dialog will not appear
        // again.
        for (permission in permissions) if (shouldShowRequestPermissionRationale(permission))
            isShowStandardPermission = true

        // никнется окно для разрешении нельзя показать
        if (!isPermissionAnswer && !isShowStandardPermission) adNoPermissionsShow(requireActivity())

        // смотрим результат
        return isPermissionAnswer
    }   // вернем результат

    /**
     * Blocking variant of isRequestPermission; the caller's thread sleeps until the result
     * callback clears the flag.
     */
    @Throws(InterruptedException::class)
    fun isRequestPermissionRegular(arrayPermission: Array<String>): Boolean {
        if (isPermissionRequest) return false       // другой процесс ожидает

        // создать все разрешение которые нужны
        val notGranted: MutableList<String> = mutableListOf()
        for (permission in arrayPermission) {           // пройти по всем разрешении
            val isReqPermission = ActivityCompat.checkSelfPermission(
                requireContext(), permission) != PackageManager.PERMISSION_GRANTED
            // проверить разрешение
            if (isReqPermission) notGranted.add(permission)
        }
        val permissions = notGranted.toTypedArray()
        if (permissions.isEmpty()) return true          // нет нового разрешение, можно работать

        // есть новые разрешении
        isPermissionRequest = true
        requestPermissions(permissions, REQUEST_PERMISSION)        // запрашивает разрешение

        while (isPermissionRequest) Thread.sleep(100L)           // ждем результат

        // результат получен
        isShowStandardPermission = false
        for (permission in permissions) if (shouldShowRequestPermissionRationale(permission))
            isShowStandardPermission = true

        // никнется окно для разрешении нельзя показать
        if (!isPermissionAnswer && !isShowStandardPermission) adNoPermissionsShow(requireActivity())

        // смотрим результат
        return isPermissionAnswer
    }   // вернем результат

    // результат получен
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Other request codes are ignored, so unrelated requests never end the wait.
        if (requestCode == REQUEST_PERMISSION) {
            // A single denied permission makes the whole answer false, and so does an interrupted
            // request, which delivers no results.
            isPermissionAnswer = grantResults.isNotEmpty()
            for (result in grantResults) if (result != PackageManager.PERMISSION_GRANTED) isPermissionAnswer = false
            isPermissionRequest = false     // закончили ожидание
        }
    }   // onRequestPermissionsResult


    companion object {
        /**
         * Identifies requests made by this class in onRequestPermissionsResult.
         */
        private const val REQUEST_PERMISSION = 1111
    }
}
