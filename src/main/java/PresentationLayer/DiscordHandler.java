/*
 * Runs a Discord bot: it prepares the parser, starts MySQL setup on a background thread, logs in,
 * then handles every incoming message in one listener. Login does not wait for the MySQL thread to
 * finish. For messages from others in an allowed channel category, the listener strips the
 * mentioned users' IDs from the text, passes it to MessageResponseHandler.getMessage, and asks
 * MYSQLDatahandler to check for updates. Separately, when the bot is mentioned or the channel name
 * contains "minor-test", it sends back the non-empty reply from
 * MessageResponseHandler.selectReponseMessage.
 */
package PresentationLayer;

import QuareNor.CustomError;
import QuareNor.MYSQLDatahandler;
import QuareNor.MessageResponseHandler;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.javacord.api.DiscordApi;
import org.javacord.api.DiscordApiBuilder;
import org.javacord.api.entity.channel.ServerTextChannel;
import org.javacord.api.entity.intent.Intent;
import org.javacord.api.entity.user.User;
import org.javacord.api.event.message.MessageCreateEvent;

public class DiscordHandler
{

	public static void main(String[] args)
	{
		MYSQLDatahandler.shiftReduceParserInitiate();

		new Thread(() ->
		{
			try
			{
				MYSQLDatahandler.instance.initiateMYSQL();
				System.out.println("finished initiating MYSQL");
			} catch (SQLException | IOException ex)
			{
				Logger.getLogger(DiscordHandler.class.getName()).log(Level.SEVERE, null, ex);
			}
		}).start();

		String token = "YOUR_DISCORD_BOT_TOKEN";

		DiscordApi api = new DiscordApiBuilder().setToken(token).addIntents(Intent.MESSAGE_CONTENT).login().join();

		api.addMessageCreateListener((MessageCreateEvent event) ->
		{
			// Skips the bot's own messages, so its replies never trigger it again.
			if (!event.getMessage().getAuthor().isYourself())
			{
				String categoryName = event.getServerTextChannel().flatMap(ServerTextChannel::getCategory).toString();
				// need to substring catagory name: "Optional[ChannelCategory (id: 201, name: Public Area)]".
				// A direct message has no category ("Optional.empty"), so no case below matches it.
				categoryName = categoryName.substring(categoryName.indexOf("name: ") + 6, categoryName.length() - 2);

				boolean channelpermissionsDenied = false;

				switch (categoryName)
				{
					case "Server Area":
						// In "Server Area" only channels whose text form contains "chat-live" are
						// allowed.
						if (!event.getServerTextChannel().get().toString().contains("chat-live"))
						{
							channelpermissionsDenied = true;
						}

						break;
					case "Public Area":
						break;

					case "Information Area":
						break;

					// Any other category, including the mangled text of a direct message, is
					// denied.
					default:
						channelpermissionsDenied = true;
						break;
				}

				if (!channelpermissionsDenied)
				{
					List<User> userlist = event.getMessage().getMentionedUsers();

					String strresult = event.getMessage().toString();

					if (userlist != null)
					{

						for (User user : userlist)
						{

							// Each mentioned user's ID string is removed from the text passed to
							// the handler.
							strresult = strresult.replace(user.getIdAsString(), "");
						}
					}
					MessageResponseHandler.getMessage(strresult);
					try
					{
						// Update checks run after each accepted message; a CustomError is only
						// logged.
						MYSQLDatahandler.instance.checkIfUpdateStrings();
						MYSQLDatahandler.instance.checkIfUpdateMatrixes();
					} catch (CustomError ex)
					{
						Logger.getLogger(DiscordHandler.class.getName()).log(Level.SEVERE, null, ex);
					}
				}

				// This check ignores channelpermissionsDenied and uses the unstripped text, so a
				// mention in a denied channel still gets a reply.
				if (event.getMessage().getMentionedUsers().contains(api.getYourself()) || event.getChannel().toString().contains("minor-test"))
				{
					try
					{
						String ResponseStr = MessageResponseHandler.selectReponseMessage(event.getMessage().toString());

						// An empty response sends nothing.
						if (!ResponseStr.isEmpty())
						{
							System.out.print("\nResponseStr3: " + ResponseStr + "\n");
							event.getChannel().sendMessage(ResponseStr);
						}

					} catch (CustomError ex)
					{
						Logger.getLogger(DiscordHandler.class.getName()).log(Level.SEVERE, null, ex);
					}

				}

			}
		});
	}
}
