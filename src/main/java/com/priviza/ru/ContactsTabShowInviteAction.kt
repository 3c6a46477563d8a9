/*
 * Click handler that asks the view model to show one contact's invite.
 */
package com.priviza.ru

internal class ContactsTabShowInviteAction(
    private val vm: ChatViewModel,
    private val contact: ContactRecord,
) : () -> Unit {
    override fun invoke() {
        vm.showContactInvite(contact.id)
    }
}
