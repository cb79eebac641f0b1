package unnamed

/** What the app's screens and services read from the app's Application (com.evsaro.baseapp.Application). */
interface Application
