import com.evvania.katalon.core.annotation.BeforeTestCase
import com.evvania.katalon.core.context.TestCaseContext

class CommonListener {
	@BeforeTestCase
	def beforeTestCase(TestCaseContext testCaseContext) {
		println testCaseContext.getTestCaseId()
	}
}
