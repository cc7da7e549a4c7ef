/*
 * Drives the file chooser entry point, with a plain Robolectric activity standing as the runtime's
 * activity, and feeds picked files back through the runtime's activity-result dispatch. choose
 * starts the picker and unwraps the real picker intent from the chooser. picked builds ClipData
 * whose content URIs resolve their names through PickedFilesProvider and their contents through
 * registered input streams. recorder logs each callback with its single argument in call order,
 * and successContents checks that order. The @Before setup must run before choose, and choose
 * before any result is dispatched.
 */
package uts.sdk.modules.limeChooseFile

import android.app.Activity
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts._uA
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Answers the first path segment of content://test.picked/<name>/raw as the file's display name. */
class PickedFilesProvider : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.pathSegments[0])) }
    /**
     * The provider only serves names, so type, insert, delete and update answer nothing.
     */
    override fun getType(uri: Uri) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class ChooseFileTest {
    private lateinit var activity: Activity
    /**
     * Every callback in arrival order, named by which callback it came through.
     */
    private val calls = mutableListOf<Pair<String, Any?>>()

    private fun recorder(name: String) = object : UTSCallback() {
        // single throws if a callback gets no argument or more than one.
        override fun invoke(vararg args: Any?): Any? = calls.add(name to args.single())
    }

    /** The picked file's URI; its content ("content of <name>") comes through the resolver's openInputStream. */
    private fun uri(name: String) = Uri.parse("content://test.picked/$name/raw").also {
        // Each URI gets its own stream, so every copied file can be matched back to the name it
        // was picked under.
        shadowOf(activity.contentResolver).registerInputStreamSupplier(it) { "content of $name".byteInputStream() }
    }

    private fun picked(vararg names: String) = Intent().apply {
        // The first name is the initial item and the rest are appended in order, so at least one
        // name is required.
        clipData = ClipData("files", arrayOf("*/*"), ClipData.Item(uri(names[0])))
            .apply { names.drop(1).forEach { addItem(ClipData.Item(uri(it))) } }
    }

    /** Starts the picker as a page does and returns the intent the Activity was asked to start. */
    private fun choose(configure: ChooseFileOptionJSONObject.() -> Unit): Intent {
        chooseFileByJs(ChooseFileOptionJSONObject().apply {
            // The callbacks are set before configure runs, so a test's options are applied on top
            // of them.
            success = recorder("success"); fail = recorder("fail"); complete = recorder("complete")
            configure()
        })
        // A null value here means nothing was started. The request code must be the one results
        // are later dispatched with.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(REQUEST_CODE_CHOOSE_FILE, started.requestCode)
        assertEquals(Intent.ACTION_CHOOSER, started.intent.action)
        // The chooser wraps the real picker intent in EXTRA_INTENT.
        return started.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    }

    private fun successContents(): List<String> {
        // Exactly one success and then one complete.
        assertEquals(listOf("success", "complete"), calls.map { it.first })
        // complete is expected to carry 9010001 on the success path.
        assertEquals(9010001, (calls[1].second as GeneralCallbackResult).errCode)
        // Reads each copied file from its path, checking that the content reached local storage.
        return (calls[0].second as ChooseFileSuccessCallbackResult).files.map { File(it.path).readText() }
    }

    @Before
    fun handOverActivity() {
        // Registers the authority so that display-name queries on test.picked reach
        // PickedFilesProvider.
        Robolectric.setupContentProvider(PickedFilesProvider::class.java, "test.picked")
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UTSAndroid.setUniActivity(activity)
    }

    @Test
    fun twoPickedFilesReachSuccessThenCompleteAndOtherRequestsAreIgnored() {
        val picker = choose { count = 2 }
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        assertEquals("*/*", picker.type)
        assertTrue(picker.hasCategory(Intent.CATEGORY_OPENABLE))
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        // 7 is not the picker's request code, so nothing is recorded for this result.
        UTSAndroid.dispatchActivityResult(7, Activity.RESULT_OK, null)
        UTSAndroid.dispatchActivityResult(42, Activity.RESULT_OK, picked("a.txt", "b.pdf"))
        assertEquals(listOf("content of a.txt", "content of b.pdf"), successContents())
    }

    @Test
    fun tooManyFilesAndACancelledPickReachFailAndComplete() {
        // type image becomes the image MIME wildcard, and count 1 turns multiple selection off.
        val picker = choose { count = 1; type = "image" }
        assertEquals("image/*", picker.type)
        assertFalse(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true))
        // Two files for a count of 1 go to fail and complete.
        UTSAndroid.dispatchActivityResult(42, Activity.RESULT_OK, picked("a.png", "b.png"))
        // Default options are used, then the pick is cancelled, which also goes to fail and
        // complete.
        choose { }
        UTSAndroid.dispatchActivityResult(42, Activity.RESULT_CANCELED, null)
        assertEquals(listOf("fail", "complete", "fail", "complete"), calls.map { it.first })
        // All four recorded results carry 9010002, complete as well as fail.
        assertTrue(calls.all { (it.second as GeneralCallbackResult).errCode == 9010002 })
    }

    @Test
    fun extensionFilterDropsAFileAndFilenameNamesTheCopy() {
        // Only files ending in .txt pass, so b.pdf is dropped before success.
        choose { extension = _uA(".txt") }
        UTSAndroid.dispatchActivityResult(42, Activity.RESULT_OK, picked("a.txt", "b.pdf"))
        assertEquals(listOf("content of a.txt"), successContents())
        // Cleared so successContents sees only the second round.
        calls.clear()
        choose { filename = "ticket.txt" }
        // A single pick can come back as the intent's data instead of ClipData.
        UTSAndroid.dispatchActivityResult(42, Activity.RESULT_OK, Intent().setData(uri("a.txt")))
        assertEquals(listOf("content of a.txt"), successContents())
        // filename sets the copy's file name, not only its content.
        assertEquals("ticket.txt", File((calls[0].second as ChooseFileSuccessCallbackResult).files.single().path).name)
    }
}
