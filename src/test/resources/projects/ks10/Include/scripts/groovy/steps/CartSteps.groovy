package steps

import cucumber.api.Scenario
import cucumber.api.java.Before
import cucumber.api.java.en.Given
import cucumber.api.java.en.Then
import cucumber.api.java.en.When

class CartSteps {
	@Before
	def setUp(Scenario scenario) {
		println scenario.getName()
	}

	@Given("I have (\\d+) cukes in my basket")
	def haveCukes(int count) {
		println count
	}

	@When("I eat (\\d+) cukes \\(fast\\)")
	def eatFast(int count) {
		println count
	}

	@Then('I see ([^"]*) in the basket')
	def seeInBasket(String name) {
		println name
	}
}
