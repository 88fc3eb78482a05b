import com.evvania.katalon.core.annotation.BeforeTestCase
import com.evvania.katalon.core.context.TestCaseContext
import io.appium.java_client.MobileElement

class MobileListener {
	@BeforeTestCase
	def beforeTestCase(TestCaseContext testCaseContext) {
		MobileElement lastElement = null
	}
}
