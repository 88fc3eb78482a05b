package steps

import cucumber.api.Scenario
import cucumber.api.java.Before
import cucumber.api.java.en.Given
import cucumber.api.java.en.Then

class CartSteps {
	@Before
	def setUp(Scenario scenario) {
		println scenario.getName()
	}

	@Given("I have (\\d+) cukes in my basket")
	def haveCukes(int count) {
		println count
	}

	@Then('I see ([^"]*) in the basket')
	def seeInBasket(String name) {
		println name
	}
}
