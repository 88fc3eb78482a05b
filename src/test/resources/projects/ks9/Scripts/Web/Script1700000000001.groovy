import io.appium.java_client.AppiumDriver
import io.appium.java_client.MobileElement

AppiumDriver<MobileElement> driver = MobileDriverFactory.getDriver()
MobileElement field = driver.findElementById("username")
println "Found field at $"
