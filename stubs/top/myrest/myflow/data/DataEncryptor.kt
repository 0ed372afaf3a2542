// Stand-in for the outside top.myrest.myflow API (no registry serves it): a plugin's data encryptor (a type only here).
package top.myrest.myflow.data

interface DataEncryptor
