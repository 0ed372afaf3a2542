// Stand-in for the outside top.myrest.myflow API (no registry serves it): the host's constants.
package top.myrest.myflow.constant

object AppConsts {
    const val feedbackUrl = "https://example.org/feedback"
}
