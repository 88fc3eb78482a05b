package mobile

import io.appium.java_client.AppiumDriver
import io.appium.java_client.MultiTouchAction
import io.appium.java_client.TouchAction
import io.appium.java_client.touch.WaitOptions
import io.appium.java_client.touch.offset.PointOption
import com.evvania.katalon.core.mobile.keyword.internal.MobileDriverFactory
import java.time.Duration

class Gestures {
	def swipe() {
		AppiumDriver driver = MobileDriverFactory.getDriver()
		TouchAction swipe = new TouchAction(driver).press(PointOption.point(100, 500)).moveTo(PointOption.point(100, 100)).release()
		swipe.perform()
	}

	def pinch() {
		AppiumDriver driver = MobileDriverFactory.getDriver()
		TouchAction a = new TouchAction(driver).press(PointOption.point(100, 200)).moveTo(PointOption.point(100, 600)).release()
		TouchAction b = new TouchAction(driver).press(PointOption.point(300, 200)).moveTo(PointOption.point(300, 600)).release()
		new MultiTouchAction(driver).add(a).add(b).perform()
	}

	def drag() {
		AppiumDriver driver = MobileDriverFactory.getDriver()
		new TouchAction(driver).longPress(PointOption.point(200, 800)).waitAction(WaitOptions.waitOptions(Duration.ofSeconds(1))).moveTo(PointOption.point(200, 200)).release().perform()
	}
}
