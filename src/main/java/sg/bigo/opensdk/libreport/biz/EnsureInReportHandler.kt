package sg.bigo.opensdk.libreport.biz

/**
 * 被标注的方法需要在上报的Handler线程中运行
 */
@Retention(AnnotationRetention.RUNTIME)
internal annotation class EnsureInReportHandler
