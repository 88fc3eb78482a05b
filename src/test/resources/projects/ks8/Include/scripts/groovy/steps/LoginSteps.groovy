package steps

import cucumber.api.java.en.Given
import io.appium.java_client.MobileElement

class LoginSteps {
	@Given("I open the (.*) page")
	def open(String page) {
		MobileElement element = null
		println page
	}
}
