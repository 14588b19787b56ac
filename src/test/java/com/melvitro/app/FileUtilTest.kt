/*
 * Checks the fallback order of getFileNameFromUrl: the last path segment without query or
 * fragment, then the title, then "download" when there is no path and the title is blank.
 */
package com.melvitro.app

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FileUtilTest {
    @Test
    fun fileNameIsLastPathSegmentElseTitleElseDownload() {
        assertEquals("a.mp4", FileUtil.getFileNameFromUrl("标题", "https://h.example/v/a.mp4?t=1#x"))
        assertEquals("标题", FileUtil.getFileNameFromUrl("标题", "https://h.example/?t=1"))
        assertEquals("download", FileUtil.getFileNameFromUrl(" ", "https://h.example"))
    }
}
