import static com.evvania.katalon.core.testobject.ObjectRepository.findTestObject

WebUI.openBrowser('')
WebUI.click(findTestObject('Page_Login/btn_Login'))
WebUI.closeBrowser()
