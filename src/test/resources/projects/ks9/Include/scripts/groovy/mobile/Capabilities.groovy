package mobile

import javax.annotation.PostConstruct
import io.appium.java_client.remote.MobileCapabilityType
import org.openqa.selenium.remote.DesiredCapabilities
import com.evvania.katalon.core.webui.driver.DriverFactory

class Capabilities {
	@PostConstruct
	def init() {
	}

	def chromeCapabilities() {
		DesiredCapabilities caps = DesiredCapabilities.chrome()
		caps.setCapability("platform", "Windows 10")
		caps.setCapability("version", "120")
		caps.setCapability("unexpectedAlertBehaviour", "dismiss and notify")
		caps.setCapability(MobileCapabilityType.AUTOMATION_NAME, "UiAutomator2")
		caps.setCapability("build", "nightly")
		String path = DriverFactory.getChromeDriverPath()
		return caps
	}

	def remoteCapabilities() {
		DesiredCapabilities remote = new DesiredCapabilities()
		remote.setCapability("platform", "Android")
		return remote
	}
}
