Feature: Login
  Scenario: Log in
    Given I open the login page
