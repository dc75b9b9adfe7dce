/*
 * Empty marker trait that the exam registration actions extend as their common supertype.
 */
package pl.edu.velvaro.rejestracje.core.student.action

trait RegistrationAction
