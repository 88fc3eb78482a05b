import io.appium.java_client.AppiumDriver
import io.appium.java_client.MobileElement

AppiumDriver<MobileElement> driver = MobileDriverFactory.getDriver()
MobileElement field = driver.findElementById("username")
MobileElement menu = driver.findElementByAccessibilityId("menu")
println "Found field at $"
