package mobile

import io.appium.java_client.AppiumDriver
import io.appium.java_client.MobileElement
import com.evvania.katalon.core.mobile.keyword.internal.MobileDriverFactory
import com.evvania.katalon.core.webui.driver.DriverFactory
import com.evvania.katalon.core.webui.driver.SmartWaitWebDriver
import org.openqa.selenium.WebDriver

class AppKeywords {
	def openApp() {
		AppiumDriver<MobileElement> driver = MobileDriverFactory.getDriver()
		driver.activateApp("com.example.app")
		MobileElement button = driver.findElementByXPath("//button")
		button.click()
	}

	def openPage(WebDriver webDriver) {
		SmartWaitWebDriver smartDriver = new SmartWaitWebDriver(webDriver)
		smartDriver.get("https://example.com")
		smartDriver.get(smartDriver.getCurrentUrl())
		return smartDriver
	}

	def refreshPage() {
		SmartWaitWebDriver pageDriver = DriverFactory.getWebDriver()
		pageDriver.navigate().refresh()
	}
}
