/*
 * Gives Apache FtpServer a single fixed account. Every name lookup returns the same user, whose
 * home directory is StorageManager.exportPath. Login succeeds only for a username/password
 * authentication that matches that user's name and password. The user's one authority accepts
 * every authorization request and returns it unchanged, so requests checked through it are never
 * refused. Delete and save do nothing, so the account cannot change at runtime.
 */
package ca.norvatro.gsfmobile.ftp

import ca.norvatro.gsfmobile.StorageManager
import org.apache.ftpserver.ftplet.Authentication
import org.apache.ftpserver.ftplet.AuthenticationFailedException
import org.apache.ftpserver.ftplet.Authority
import org.apache.ftpserver.ftplet.AuthorizationRequest
import org.apache.ftpserver.ftplet.User
import org.apache.ftpserver.ftplet.UserManager
import org.apache.ftpserver.usermanager.UsernamePasswordAuthentication

class FtpUserManager : UserManager
{
    private val _user = object : User
    {
        override fun getName() = "GSF"

        override fun getPassword() = "GSF"

        // Grants every request
        override fun getAuthorities(): List<Authority> = listOf(object : Authority
        {
            override fun canAuthorize(request: AuthorizationRequest?) = true

            override fun authorize(request: AuthorizationRequest?): AuthorizationRequest = request!!
        })

        // Returns the same one-element list whatever class is asked for.
        override fun getAuthorities(clazz: Class<out Authority>?): List<Authority>
        {
            return authorities
        }

        override fun authorize(request: AuthorizationRequest?): AuthorizationRequest = request!!

        override fun getHomeDirectory() = StorageManager.exportPath

        override fun getEnabled() = true

        override fun getMaxIdleTime() = Int.MAX_VALUE
    }

    override fun getUserByName(username: String?): User = _user

    // Reports every name as existing, matching getUserByName, which returns the one user for any
    // name.
    override fun doesExist(username: String?) = true

    override fun authenticate(auth: Authentication?): User
    {
        // Anonymous or other authentication types throw. A matching name with a different password
        // also throws.
        if (auth is UsernamePasswordAuthentication && auth.username == _user.name && auth.password == _user.password)
            return _user
        throw AuthenticationFailedException("Authentication failed")
    }

    override fun delete(username: String?)
    {

    }

    override fun getAllUserNames() = arrayOf(_user.name)

    override fun save(user: User?)
    {
    }

    override fun getAdminName() = _user.name

    override fun isAdmin(username: String?) = true
}
