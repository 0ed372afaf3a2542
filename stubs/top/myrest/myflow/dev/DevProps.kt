// Stand-in for the outside top.myrest.myflow API (no registry serves it): development mode, on with -Dmyflow.dev=true.
package top.myrest.myflow.dev

object DevProps {
    val isDev = java.lang.Boolean.getBoolean("myflow.dev")
}
