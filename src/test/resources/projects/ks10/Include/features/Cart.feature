Feature: Cart
  Scenario: Add cukes
    Given I have 3 cukes in my basket
    Then I see cucumber in the basket
