package steps

import cucumber.api.java.en.Given
import cucumber.api.java.en.When

class AnchoredSteps {
	@Given("^I have (\\d+) cukes$")
	def haveCukes(int count) {
		println count
	}

	@When("I eat (\\d+) cukes")
	def eatCukes(int count) {
		println count
	}
}
